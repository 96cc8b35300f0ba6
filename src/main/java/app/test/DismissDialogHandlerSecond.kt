package app.test

import kotlin.jvm.internal.Lambda
import com.qmuiteam.qmui.widget.dialog.QMUIDialog as AppDialog

object DismissDialogHandlerSecond : Lambda<Unit>(2), Function2<AppDialog, Int, Unit> {
    /**
     * Like DismissDialogHandler, every button index only dismisses the dialog.
     */
    override fun invoke(qmuiDialog: AppDialog, index: Int) {
        qmuiDialog.dismiss()
    }
}
