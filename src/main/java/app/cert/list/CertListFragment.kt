/*
 * Shows certificates in three tabs, each backed by a list URL: all certificates, those authorized
 * to others, and those others authorized to the user. onCreateView builds the layout through
 * CertListLayoutFactory, which assigns qmuiTab and qmuiViewPager, so those lateinit fields are set
 * before the adapter and tabs are configured. TabPagerAdapter gets the label-URL pairs, and one
 * styled tab is added per pair in the same order.
 */
package app.cert.list

import android.view.Gravity
import android.view.View
import app.account.ClientFlags
import app.account.ServerUrls
import app.authdialog.TabPagerAdapter
import app.ui.BaseFragment
import app.ui.PageType
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.tab.QMUITabIndicator
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip

class CertListFragment : BaseFragment() {

    lateinit var qmuiTab: QMUITabSegment
    lateinit var qmuiViewPager: QMUIViewPager

    override fun onCreateView(): View {
        rootView = (
            CertListLayoutFactory().createView(
                AnkoContext.create(
                    requireContext(),
                    this
                )
            )
        )
        initTopbar()
        val urlList = arrayListOf(
            "全部" to ServerUrls.userCertListUrl,
            "授权给别人" to ServerUrls.authorizedCertListUrl,
            "别人授权给自己" to "${ServerUrls.CertBaseUrl}/certSelect/${ClientFlags.getClientType()}/getAuthorizedCertListSummaryInfo/in"
        )
        qmuiViewPager.adapter = TabPagerAdapter(this@CertListFragment, urlList)
        qmuiTab.reset()
        val builder = qmuiTab.tabBuilder().apply {
            setGravity(Gravity.CENTER)
            // Unselected tab text is 14dp in the gray color, and selected tab text is 16dp in the
            // primary color.
            setTextSize(requireActivity().dip(14), requireActivity().dip(16))
            setColor(
                resources.getColor(R.color.color_333333),
                resources.getColor(R.color.colorPrimary)
            )
        }
        val dp2 = requireActivity().dip(2)
        qmuiTab.setIndicator(QMUITabIndicator(dp2, false, true))
        for (name in urlList) {
            builder.setText(name.first)
            qmuiTab.addTab(builder.build(context))
        }
        // Tabs are linked to the pager only after all three are added; false keeps these styled tabs.
        qmuiTab.setupWithViewPager(qmuiViewPager, false)

        return rootView
    }

    override fun getTopBarOptions(): PageType = PageType.FG_CERT_LIST
}
