/*
 * A dialog button action that only dismisses the dialog and ignores the button index.
 */
package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

object DismissDialogAction : Function2<QMUIDialog,Int,Unit> {
    override fun invoke(dialog: QMUIDialog,which : Int) {
        dialog.dismiss()
    }
}
