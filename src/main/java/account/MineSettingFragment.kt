/*
 * Hosts the account settings screen: createView builds AccountSettingsPage with this fragment as
 * owner, stores the result in rootView, then sets up the top bar.
 */
package account

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import org.jetbrains.anko.AnkoContextImpl

class MineSettingFragment : BaseFragment() {

    override fun getTopBarOptions(): PageType {
        return PageType.FG_MINE_SETTING
    }

    override fun createView(): View {
        rootView = AccountSettingsPage().createView(AnkoContextImpl(requireContext(), this, false))
        initTopbar()
        return rootView
    }
}
