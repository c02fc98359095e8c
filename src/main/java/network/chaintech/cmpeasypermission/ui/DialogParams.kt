package network.chaintech.cmpeasypermission.ui

/**
 * Texts shown by the dialog for denied permissions.
 *
 * @param title Title of the dialog.
 * @param message Message of the dialog.
 * @param confirmButtonText Label of the confirm button.
 * @param dismissButtonText Label of the dismiss button.
 */
data class DialogParams(
    val title: String,
    val message: String,
    val confirmButtonText: String,
    val dismissButtonText: String,
)
