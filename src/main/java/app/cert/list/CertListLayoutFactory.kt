/*
 * Builds the certificate list page inside the rootLayout given by FramePage. It places a centered
 * pull-to-refresh hint, then a vertical LinearLayout that holds a scrollable tab segment above a
 * view pager. The tab segment and the pager are stored on the owning CertListFragment, which
 * configures them after createView returns. The hint is added to rootLayout first, so the
 * LinearLayout, added later, is drawn over it.
 */
package app.cert.list

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.FramePage
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.tab.QMUIBasicTabSegment
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textColorResource
import splash.LayoutFactory

class CertListLayoutFactory : FramePage<CertListFragment>() {

    override fun createContent(scope: AnkoContext<out CertListFragment>, rootLayout: FrameLayout): View {

        val hintView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(rootLayout), 0))
        hintView.textSize = 16.0F
        hintView.textColorResource = R.color.colorGray_c6c8ce
        hintView.gravity = Gravity.CENTER_HORIZONTAL
        hintView.text = "下拉刷新⬇⬇"
        AnkoInternals.addView(rootLayout, hintView)
        hintView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }

        // 创建 LinearLayout
        val linearLayout = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(rootLayout), 0),
            LinearLayout.VERTICAL
        )

        // 初始化 TabLayout
        val tabOwner = scope.owner
        val tabLayout = QMUITabSegment(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(linearLayout), 0))
        // In scrollable mode tabs are spaced 20dp apart, and the segment wraps its width at a
        // height of 40dp, centered horizontally.
        tabLayout.setMode(QMUIBasicTabSegment.MODE_SCROLLABLE)
        tabLayout.setItemSpaceInScrollMode(tabLayout.context.dip(20))
        AnkoInternals.addView(linearLayout, tabLayout)
        tabLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            linearLayout.context.dip(40)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // This assignment to the fragment's lateinit field is what lets onCreateView use qmuiTab
        // afterwards.
        tabOwner.qmuiTab = tabLayout

        val pagerOwner = scope.owner
        val viewPager = QMUIViewPager(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(linearLayout), 0))
        viewPager.id = 105
        AnkoInternals.addView(linearLayout, viewPager)
        // The pager fills the space under the tabs.
        viewPager.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }

        pagerOwner.qmuiViewPager = viewPager
        // The LinearLayout is attached to rootLayout here and also returned as the content view.
        AnkoInternals.addView(rootLayout, linearLayout)
        return linearLayout
    }
}
