package network.chaintech.cmpeasypermission.ui

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * Composable function to show an alert dialog.
 *
 * @param dialogParams Texts of the dialog.
 * @param onConfirmButtonClicked Callback invoked when the confirm button is clicked.
 * @param onDismiss Callback invoked when the dismiss button is clicked or the dialog is dismissed.
 */
@Composable
fun MyAlertDialog(
    dialogParams: DialogParams,
    onConfirmButtonClicked: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dialogParams.title) },
        text = { Text(dialogParams.message) },
        confirmButton = { TextButton(onClick = onConfirmButtonClicked) { Text(dialogParams.confirmButtonText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dialogParams.dismissButtonText) } },
    )
}
