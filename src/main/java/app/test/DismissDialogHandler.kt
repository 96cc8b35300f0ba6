/*
 * Dialog button callback that closes the clicked dialog, whichever button index is passed.
 */
package app.test

import kotlin.jvm.internal.Lambda
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

object DismissDialogHandler : Lambda<Unit>(2), Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, index: Int) {
        qmuiDialog.dismiss()
    }
}
