package app.cert

import com.qmuiteam.qmui.widget.dialog.QMUIDialog as AppDialog

/**
 * The button index is ignored, so every button just dismisses. It holds no state, so one shared
 * instance serves all callers.
 */
class DismissDialogAction : (AppDialog, Int) -> Unit {
    override fun invoke(qmuiDialog: AppDialog, index: Int) {
        qmuiDialog.dismiss()
    }

    companion object {
        val instance = DismissDialogAction()
    }
}
