package app.test

import kotlin.jvm.internal.Lambda
import app.account2.LoginFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class ReturnToLoginAction(private val fragment: ScanFragment) : Lambda<Unit>(2), Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog1: QMUIDialog, index: Int) {
        // Any button index dismisses the dialog and then opens login.
        qmuiDialog1.dismiss()
        fragment.startFragment(LoginFragment())
    }
}
