/*
 * Hosts the about page, whose view AboutUsUi builds and wires into the lateinit testPage and
 * progressView fields; onResume then decides whether the test entry appears.
 */
package account

import android.view.View
import app.account.ClientFlags
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.ItemWithInfoLayout
import com.qmuiteam.qmui.widget.QMUIProgressBar
import org.jetbrains.anko.AnkoContext

class AboutUsFragment : BaseFragment() {
    override fun getTopBarOptions(): PageType = PageType.FG_MINE_ABOUT
    override fun createView(): View {
        rootView = AboutUsUi().createView(AnkoContext.create(requireContext(), this))
        initTopbar()
        return rootView
    }

    lateinit var testPage: ItemWithInfoLayout
    lateinit var progressView: QMUIProgressBar
    val qmuiProgressBar: QMUIProgressBar get() = progressView

    override fun onResume() {
        super.onResume()
        // Checked only on resume, so taps counted by the version text in AboutUsUi take effect
        // after the user comes back to this page.
        testPage.visibility = if (ClientFlags.isAttemptLimitReached()) View.VISIBLE else View.GONE
    }


}
