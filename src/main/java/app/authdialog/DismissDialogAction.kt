package app.authdialog

import com.qmuiteam.qmui.widget.dialog.QMUIDialog as k_2

/**
 * Shared onConfirm handler. It closes the dialog whatever button index it receives.
 */
internal object DismissDialogAction: (k_2, Int) -> Unit {
    override operator fun invoke(qmuiDialog: k_2, index: Int): Unit = qmuiDialog.dismiss()
}
