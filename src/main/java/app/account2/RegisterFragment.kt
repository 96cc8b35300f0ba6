package app.account2

import android.content.Context
import android.view.View
import app.ui.BaseFragment
import app.ui.CoordinatorBasePage
import app.ui.PageType
import app.ui2.AkaiLoginRegisterInputLayout as LoginRegisterInputLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.AnkoContextImpl

class RegisterFragment : BaseFragment() {
    lateinit var inputUserName: LoginRegisterInputLayout
    lateinit var inputPwd: LoginRegisterInputLayout
    lateinit var inputPwdAgain: LoginRegisterInputLayout
    lateinit var inputPhone: LoginRegisterInputLayout
    lateinit var inputCode: LoginRegisterInputLayout
    lateinit var commitBtn: QmuiLoadingButton

    override fun getTopBarOptions(): PageType {
        return PageType.FG_REGISTER_COMPANY
    }

    override fun createContentView(): View {
        val page: CoordinatorBasePage<RegisterFragment> = RegisterLayout()
        val context: Context = requireContext()
        rootView = page.createView(AnkoContextImpl(context, this, false))
        this.initTopbar()
        return this.rootView
    }
}
