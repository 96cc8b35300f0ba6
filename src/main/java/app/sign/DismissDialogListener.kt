/*
 * An action callback that dismisses the dialog and ignores the index; instances hold no state.
 */
package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class DismissDialogListener : Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
    }
}
