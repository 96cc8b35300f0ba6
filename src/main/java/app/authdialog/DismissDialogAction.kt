package app.authdialog

import n4.k_2

/**
 * Shared onConfirm handler. It closes the dialog whatever button index it receives.
 */
internal object DismissDialogAction: (k_2, Int) -> Unit {
    override operator fun invoke(qmuiDialog: k_2, index: Int): Unit = qmuiDialog.dismiss()
}
