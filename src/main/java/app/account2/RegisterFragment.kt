/*
 * Hosts the registration form: RegisterLayout builds the views and fills this fragment's lateinit
 * input and button fields, which stay uninitialized until createContentView has run.
 */
package app.account2

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.AnkoContextImpl

class RegisterFragment : BaseFragment() {
    lateinit var inputUserName: AkaiLoginRegisterInputLayout
    lateinit var inputPwd: AkaiLoginRegisterInputLayout
    lateinit var inputPwdAgain: AkaiLoginRegisterInputLayout
    lateinit var inputPhone: AkaiLoginRegisterInputLayout
    lateinit var inputCode: AkaiLoginRegisterInputLayout
    lateinit var commitBtn: QmuiLoadingButton

    override fun getTopBarOptions(): PageType {
        return PageType.FG_REGISTER_COMPANY
    }

    override fun createContentView(): View {
        // The fragment is passed as the Anko owner so RegisterLayout can assign its fields through
        // ui.owner; reading any of them before this line runs throws
        // UninitializedPropertyAccessException.
        rootView = RegisterLayout().createView(AnkoContextImpl(requireContext(), this, false))
        initTopbar()
        return rootView
    }
}
