/*
 * Hosts the personal sign-up page: RegisterPersonViewBuilder builds its content with this fragment
 * as the Anko owner, and the fragment exposes the fields the builder assigns.
 */
package app.account2

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.AnkoContextImpl

class RegisterPersonFragment : BaseFragment() {

    /**
     * Assigned only while RegisterPersonViewBuilder builds the view, so reading any of these
     * before createContentView throws.
     */
    lateinit var inputUserName : AkaiLoginRegisterInputLayout
    lateinit var inputPhone : AkaiLoginRegisterInputLayout
    lateinit var inputPwd : AkaiLoginRegisterInputLayout
    lateinit var inputPwdAgain : AkaiLoginRegisterInputLayout
    lateinit var inputCode : AkaiLoginRegisterInputLayout
    lateinit var commitBtn : QmuiLoadingButton

    override fun getTopBarOptions() = PageType.FG_REGISTER_PERSON

    override fun createContentView(): View {
        rootView = RegisterPersonViewBuilder().createView(AnkoContextImpl(requireContext(), this, false))
        initTopbar()
        return rootView
    }

}
