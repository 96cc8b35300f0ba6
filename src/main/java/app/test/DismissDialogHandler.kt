package app.test

import kotlin.jvm.internal.Lambda
import com.qmuiteam.qmui.widget.dialog.QMUIDialog as AppDialog

object DismissDialogHandler : Lambda<Unit>(2), Function2<AppDialog, Int, Unit> {
    override fun invoke(qmuiDialog: AppDialog, index: Int) {
        // Every button index only dismisses the dialog.
        qmuiDialog.dismiss()
    }
}
