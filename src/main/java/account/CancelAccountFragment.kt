package account

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiReasonLayout
import org.jetbrains.anko.AnkoContext

class CancelAccountFragment : BaseFragment() {
    override val topBarOptions: PageType
        get() = PageType.FG_CANCEL_ACCOUNT

    /**
     * Never assigned in this class; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pageView: AkaiReasonLayout
    override fun createView(): View {
        // The view is built with this fragment as its owner, so the view code reaches it through
        // ui.owner.
        rootView = CancelAccountView().createView(AnkoContext.create(requireContext(), this))
        topBar()
        return rootView
    }
}
