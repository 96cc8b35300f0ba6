/*
 * A stateless singleton action callback that dismisses the dialog whatever the index.
 */
package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

object DismissDialogCallback : Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
    }
}
