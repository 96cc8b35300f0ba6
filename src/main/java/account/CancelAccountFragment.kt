/*
 * Account-cancellation page that builds its view from CancelAccountView bound to this fragment,
 * then sets up the top bar; the reason input and submit button are lateinit, so they must be
 * assigned before being read.
 */
package account

import android.view.View
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.AkaiReasonLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.AnkoContext

class CancelAccountFragment : BaseFragment() {
    override fun getTopBarOptions(): PageType
        = PageType.FG_CANCEL_ACCOUNT

    lateinit var inputCancelReason: AkaiReasonLayout
    lateinit var submitButton: QmuiLoadingButton
    override fun createView(): View {
        rootView = CancelAccountView().createView(AnkoContext.create(requireContext(), this))
        initTopbar()
        return rootView
    }
}
