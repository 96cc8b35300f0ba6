package app.cert

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sign.createSeparator
import app.ui.CoordinatorBasePage
import app.ui2.TopPanelView
import com.briralia.sclandroidclient.R
import coroutines.ViewStyles
import util.DimensionUtils
import splash.LayoutFactory
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.design._CoordinatorLayout
import helper.ViewUtils

/**
 * Builds a vertical page with a 250dp banner on top and a three-column grid below. Both views are
 * handed to the owning CertFragment, which must be ui.owner.
 */
class ContentViewFactory : CoordinatorBasePage<CertFragment>() {
    override fun createContent(ui: AnkoContext<out CertFragment>, viewManager: _CoordinatorLayout): View {
        val root = LayoutFactory.createLinearLayout(
            ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(viewManager), 0),
            LinearLayout.VERTICAL
        )

        val bannerOwner = ui.owner
        val banner = TopPanelView(ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(root), 0))
        ViewUtils.addView(root, banner)
        val bannerLP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimensionUtils.dip(root, "context", 250)
        )
        banner.layoutParams = bannerLP
        bannerOwner.banner = banner

        val listLayout = LayoutFactory.createLinearLayout(
            ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(root), 0),
            LinearLayout.VERTICAL
        )
        val listOwner = ui.owner
        val recyclerView = RecyclerView(ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(listLayout), 0), null)
        recyclerView.layoutManager = GridLayoutManager(ui.ctx, 3)
        ViewStyles.setBackgroundColorRes(recyclerView, R.color.colorWhite)
        ViewUtils.addView(listLayout, recyclerView)
        listOwner.recyclerView = recyclerView
        ViewUtils.addView(root, listLayout)

        root.createSeparator()
        // The root is attached to the view manager before it is returned.
        ViewUtils.addView(viewManager, root)
        return root
    }
}
