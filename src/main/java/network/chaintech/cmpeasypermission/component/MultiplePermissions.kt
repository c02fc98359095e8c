package network.chaintech.cmpeasypermission.component

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import network.chaintech.cmpeasypermission.findActivity
import network.chaintech.cmpeasypermission.ui.DialogParams
import network.chaintech.cmpeasypermission.ui.MyAlertDialog

/**
 * Composable function to handle multiple permissions request.
 *
 * @param permissions List of permissions to request.
 * @param openSetting Boolean flag to indicate whether to open app settings if permissions are denied.
 * @param deniedDialogParams Optional dialog parameters to show when permissions are denied.
 * @param isGranted Callback function invoked when all permissions are granted.
 * @param isDenied Callback function invoked when any permission is denied.
 * @param onDone Callback function invoked after the denied-permission dialog is confirmed or dismissed.
 */
@Composable
fun MultiplePermissions(
    permissions: List<String>,
    openSetting: Boolean,
    deniedDialogParams: DialogParams? = null,
    isGranted: () -> Unit,
    isDenied: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current

    // Retrieve the activity from the context, return early if not found
    val activity: Activity = context.findActivity() ?: return

    // Use saveable state to handle dialog state across recompositions
    var openDeniedDialog by rememberSaveable { mutableStateOf(false) }

    // Callback for handling permission results
    val onPermissionResult: (Map<String, Boolean>) -> Unit =
        remember(activity, deniedDialogParams, openSetting, openDeniedDialog, isDenied, isGranted) {
            { permissionResults ->
                val permissionsPermanentlyDenied = permissionResults.any { (permission, isGranted) ->
                    !isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                }

                // A denied permission with no rationale to show means the system will not prompt
                // again. The dialog path needs non-null params, because the dialog below uses them
                // with !!. Without params, control falls to the else branch, where the denial
                // reaches isDenied.
                if (permissionsPermanentlyDenied && deniedDialogParams != null) {
                    if (openSetting) {
                        // Setting this flag shows the settings dialog on the next recomposition.
                        // It is saved across recreation, so the dialog can reappear.
                        openDeniedDialog = true
                    } else {
                        isDenied()
                    }
                } else {
                    // An empty result map counts as all granted, so isGranted runs.
                    if (permissionResults.all { it.value }) {
                        isGranted()
                    } else {
                        isDenied()
                    }
                }
            }
        }

    // Remember the state of multiple permissions request
    val multiplePermissionState = rememberMultiplePermissionsState(
        permissions = permissions,
        onPermissionsResult = onPermissionResult
    )

    // Show dialog for denied permissions if conditions are met
    if (openDeniedDialog && openSetting) {
        // Callback for confirming the dialog
        val onConfirm = remember(activity, context, openDeniedDialog, onDone) {
            {
                // The "package" URI scheme with this app's package name opens its own details
                // screen in system settings.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
                activity.startActivity(intent)
                // Clearing the flag removes the dialog from composition, and onDone runs after
                // both confirm and dismiss.
                openDeniedDialog = false
                onDone()
            }
        }

        // Callback for dismissing the dialog
        val onDismiss = remember(openDeniedDialog, onDone) {
            {
                openDeniedDialog = false
                onDone()
            }
        }

        // Show the dialog with permission denial information
        ShowDialogForMultiplePermission(deniedDialogParams!!, onConfirm, onDismiss)
    }

    // Launch the multiple permissions request if not all permissions are granted
    LaunchedEffect(key1 = true) {
        // The constant key runs this once per entry into composition. If everything is already
        // granted, no request is made and isGranted is called directly.
        if (!multiplePermissionState.allPermissionsGranted) {
            // Results come back through onPermissionResult, not here.
            multiplePermissionState.launchMultiplePermissionRequest()
        } else {
            isGranted()
        }
    }
}

/**
 * Composable function to show a dialog for permission denied scenario.
 *
 * @param dialogParams Parameters to customize the dialog.
 * @param onConfirmButtonClicked Callback invoked when the confirm button is clicked.
 * @param onDismiss Callback invoked when the dialog is dismissed.
 */
@Composable
private fun ShowDialogForMultiplePermission(
    dialogParams: DialogParams,
    onConfirmButtonClicked: () -> Unit,
    onDismiss: () -> Unit,
) {
    MyAlertDialog(
        dialogParams = dialogParams,
        onConfirmButtonClicked = onConfirmButtonClicked,
        onDismiss = onDismiss
    )
}
