/*
 * Shows the password-change page: createView builds the layout with PasswordModifyViewBuilder,
 * which also fills the four lateinit fields, then assigns rootView and calls initTopbar before
 * returning it.
 */
package account

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.AnkoContextImpl

/**
 * 密码修改
 */
class PasswordModifyFragment : BaseFragment() {

    /**
     * These fields are set by PasswordModifyViewBuilder during createView, and reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var commitBtn: QmuiLoadingButton
    lateinit var inputOldPwd: AkaiLoginRegisterInputLayout
    lateinit var inputPwd: AkaiLoginRegisterInputLayout
    lateinit var inputPwdAgain: AkaiLoginRegisterInputLayout

    override fun createView(): View {
        val pageView =
            PasswordModifyViewBuilder().createView(AnkoContextImpl(requireContext(), this, false))
        rootView = pageView
        initTopbar()
        return rootView
    }

    override fun getTopBarOptions(): PageType {
        return PageType.FG_MINE_SETTING_PASSWORD_MODIFY
    }

}
