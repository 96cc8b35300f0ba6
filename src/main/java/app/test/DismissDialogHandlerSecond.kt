/*
 * Second dialog button callback with the same behaviour: it dismisses the dialog and ignores the
 * button index.
 */
package app.test

import kotlin.jvm.internal.Lambda
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

object DismissDialogHandlerSecond : Lambda<Unit>(2), Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, index: Int) {
        qmuiDialog.dismiss()
    }
}
