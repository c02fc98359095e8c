package network.chaintech.cmpeasypermission

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Finds the activity that this context stands for, unwrapping context wrappers.
 *
 * @return The activity, or null if the context belongs to none.
 */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
