package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/**
 * Dismisses the dialog for any button; which is ignored.
 */
class DismissDialogHandler : Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
    }
}
