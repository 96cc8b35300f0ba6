/*
 * Page that CancelAccountDialogAction opens; its view comes from CancelSubmitView bound to this
 * fragment, and the top bar is initialized after rootView is set.
 */
package account

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import org.jetbrains.anko.AnkoContext

class CancelAccountResultFragment : BaseFragment() {
    override fun getTopBarOptions(): PageType
        = PageType.FG_CANCEL_ACCOUNT_RESULT

    override fun createView(): View {
        rootView = CancelSubmitView().createView(AnkoContext.create(requireContext(), this))
        initTopbar()
        return rootView
    }
}
