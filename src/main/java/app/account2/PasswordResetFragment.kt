/*
 * Hosts the password-reset screen. Its content view is built by PasswordResetUI through an Anko
 * context owned by this fragment, then the top bar is set up. The view fields are lateinit, so
 * reading any of them before it is assigned throws.
 */
package app.account2

import android.view.View
import org.jetbrains.anko.AnkoContext
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton

/**
 * 密码重设界面
 */
class PasswordResetFragment : BaseFragment() {
    lateinit var inputCode: AkaiLoginRegisterInputLayout
    lateinit var inputPhone: AkaiLoginRegisterInputLayout
    lateinit var inputPassword: AkaiLoginRegisterInputLayout
    lateinit var newPasswordInput: AkaiLoginRegisterInputLayout
    lateinit var confirmPasswordInput: AkaiLoginRegisterInputLayout
    /**
     * PasswordResetResultHandler sets this button's mode back to 0 whenever a result arrives.
     */
    lateinit var commitBtn: QmuiLoadingButton
    override fun getTopBarOptions(): PageType = PageType.FG_MINE_SETTING_PASSWORD_RESET
    override fun createContentView(): View {
        rootView = PasswordResetUI().createView(AnkoContext.create(requireContext(), this))
        initTopbar()
        return rootView
    }

}
