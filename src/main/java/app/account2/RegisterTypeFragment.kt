/*
 * Hosts the registration-type selection page: RegisterTypeSelectLayout builds its content with
 * this fragment as owner, then initTopbar runs.
 */
package app.account2

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import org.jetbrains.anko.AnkoContextImpl

class RegisterTypeFragment : BaseFragment() {

    override fun getTopBarOptions() = PageType.FG_REGISTER_TYPE_SELECT

    override fun createContentView(): View {
        rootView = RegisterTypeSelectLayout().createView(AnkoContextImpl(requireContext(), this, false))
        initTopbar()
        return rootView
    }

}
