/*
 * Alert button action that dismisses the dialog, whichever button index was pressed.
 */
package app.authdialog

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

internal object DismissDialogAction: (QMUIDialog, Int) -> Unit {
    override operator fun invoke(qmuiDialog: QMUIDialog, index: Int): Unit = qmuiDialog.dismiss()
}
