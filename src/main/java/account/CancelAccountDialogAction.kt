/*
 * Dialog button handler that always dismisses the dialog, and for button index 1 replaces the
 * current page with the cancellation result page.
 */
package account

import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class CancelAccountDialogAction(private val page: CancelAccountFragment) : (QMUIDialog, Int) -> Unit {
    override fun invoke(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
        if (which == 1) {
            page.startFragmentAndDestroyCurrent(CancelAccountResultFragment(), true)
        }
    }
}
