/*
 * Robolectric tests drive the MultiplePermissions composable for camera and microphone and record
 * which of its three callbacks run. Each test composes it in a fresh activity with launch. It then
 * replays the system's answer to the single combined request with answer, and reads any showing
 * dialog through its Compose semantics tree. Each step ends with idle, so that posted work has run
 * before the assertions.
 */
package network.chaintech.cmpeasypermission.component

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper.getMainLooper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import network.chaintech.cmpeasypermission.ui.DialogParams
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import java.time.Duration.ofSeconds

@RunWith(RobolectricTestRunner::class)
class MultiplePermissionsTest {
    private val permissions = arrayOf(CAMERA, RECORD_AUDIO)
    /**
     * One label per callback, in call order; tests compare the whole list, so an extra or repeated
     * callback fails, and labels pile up across launches until cleared.
     */
    private val calls = mutableListOf<String>()
    private lateinit var activity: ComponentActivity

    /**
     * Advances the main looper's clock by one second, running every task due by then.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(ofSeconds(1))

    /**
     * The context mapper replaces LocalContext, letting a test hide or wrap the activity the
     * composable sees.
     */
    private fun launch(openSetting: Boolean, params: DialogParams?, context: (Context) -> Context = { it }) {
        activity = buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalContext provides context(activity)) {
                MultiplePermissions(permissions.toList(), openSetting, params,
                    { calls += "granted" }, { calls += "denied" }, { calls += "done" })
            }
        }
        idle()
    }

    /** Answers the one request for both permissions as the system would. */
    private fun answer(grant: Boolean, rationale: Boolean = false) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        if (grant) shadowOf(getApplication()).grantPermissions(*permissions)
        // Rationale true means the user may still be asked again; false after a denial reads as
        // denied for good.
        permissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        // 0 and -1 are the granted and denied result codes, one per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(2) { if (grant) 0 else -1 })
        idle()
    }

    /** The showing dialog's semantics nodes by text; null when none shows. */
    private fun dialog() = getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.root()
        ?.semanticsOwner?.getAllSemanticsNodes(true)?.associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    /**
     * Depth-first search for the first view that is a Compose root, because the dialog's decor
     * view nests the Compose view below it.
     */
    private fun View.root(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.root() }

    @Test
    fun grantingAllRunsIsGranted() {
        launch(false, null)
        answer(grant = true)
        assertEquals(listOf("granted"), calls)
    }

    @Test
    fun alreadyGrantedRunsIsGrantedWithoutRequest() {
        shadowOf(getApplication()).grantPermissions(*permissions)
        launch(false, null)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(listOf("granted"), calls)
    }

    @Test
    fun asksOnlyWithAnActivityBehindTheContext() {
        // The application context's wrapper chain holds no activity, so no request is made; a
        // ContextWrapper around the activity still reaches it through baseContext.
        launch(false, null) { it.applicationContext }
        assertNull(shadowOf(activity).lastRequestedPermission)
        launch(false, null) { ContextWrapper(it) }
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun denialWithRationaleRunsIsDenied() {
        // With rationale true the denial is not permanent, so even with settings enabled and texts
        // given, no dialog appears.
        launch(true, DialogParams("", "", "", ""))
        answer(grant = false, rationale = true)
        assertNull(dialog())
        assertEquals(listOf("denied"), calls)
    }

    @Test
    fun deniedForGoodWithoutDialogRunsIsDenied() {
        // Settings enabled without texts, then texts without settings: neither case shows a
        // dialog.
        launch(true, null)
        answer(grant = false)
        launch(false, DialogParams("", "", "", ""))
        answer(grant = false)
        assertNull(dialog())
        assertEquals(listOf("denied", "denied"), calls)
    }

    @Test
    fun dialogOpensAppSettingsOnConfirmOnly() {
        // Each label gets its own activity and a cleared list; either button closes the dialog and
        // runs the done callback.
        for (label in listOf("Cancel", "Settings")) {
            calls.clear()
            launch(true, DialogParams("Title", "Message", "Settings", "Cancel"))
            answer(grant = false)
            assertTrue(dialog()!!.keys.containsAll(listOf("Title", "Message")))
            dialog()!!.getValue(label).config[SemanticsActions.OnClick].action!!()
            idle()
            assertNull(dialog())
            assertEquals(listOf("done"), calls)
            val started = shadowOf(activity).nextStartedActivity.run { "$action $dataString" }
            // The app-details settings screen for this package must open only when Settings was
            // clicked.
            assertEquals(label == "Settings", started == "$ACTION_APPLICATION_DETAILS_SETTINGS package:${activity.packageName}")
        }
    }
}
