/*
 * Dialog action that ignores the clicked index and just dismisses the dialog; it holds no state,
 * so instance can be shared.
 */
package app.cert

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class DismissDialogAction : (QMUIDialog, Int) -> Unit {
    override fun invoke(qmuiDialog: QMUIDialog, index: Int) {
        qmuiDialog.dismiss()
    }

    companion object {
        val instance = DismissDialogAction()
    }
}
