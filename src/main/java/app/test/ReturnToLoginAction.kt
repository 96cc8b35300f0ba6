/*
 * Dialog button callback that dismisses the dialog and then opens a new login fragment from the
 * held fragment; it ignores the button index.
 */
package app.test

import kotlin.jvm.internal.Lambda
import app.account2.LoginFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class ReturnToLoginAction(private val fragment: ScanFragment) : Lambda<Unit>(2), Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, index: Int) {
        qmuiDialog.dismiss()
        fragment.startFragment(LoginFragment())
    }
}
