/*
 * Builds the page body as a vertical LinearLayout that holds a 250dp TopPanelView banner above a
 * layout wrapping a three-column grid RecyclerView. Both views are handed back to the owning
 * fragment through its banner and recyclerView properties. The root is added to the coordinator
 * layout and also returned.
 */
package app.cert

import org.jetbrains.anko.backgroundColorResource
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sign.createSeparator
import app.ui.CoordinatorBasePage
import app.ui2.TopPanelView
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.dip
import splash.LayoutFactory
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.internals.AnkoInternals

class ContentViewFactory : CoordinatorBasePage<CertFragment>() {
    override fun createContent(ui: AnkoContext<out CertFragment>, viewManager: _CoordinatorLayout): View {
        val root = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0),
            LinearLayout.VERTICAL
        )

        // bannerOwner and listOwner below are both ui.owner, the same fragment.
        val bannerOwner = ui.owner
        val banner = TopPanelView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        AnkoInternals.addView(root, banner)
        // Full width and 250dp tall; dip converts by screen density, so at density 2.0 the banner
        // is 500px.
        val bannerLP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            root.dip(250)
        )
        banner.layoutParams = bannerLP
        bannerOwner.banner = banner

        val listLayout = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0),
            LinearLayout.VERTICAL
        )
        val listOwner = ui.owner
        val recyclerView = RecyclerView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(listLayout), 0), null)
        recyclerView.layoutManager = GridLayoutManager(ui.ctx, 3)
        recyclerView.backgroundColorResource = R.color.colorWhite
        AnkoInternals.addView(listLayout, recyclerView)
        listOwner.recyclerView = recyclerView
        // The list container is attached after the banner, so it sits below it in the vertical
        // root.
        AnkoInternals.addView(root, listLayout)

        root.createSeparator()
        AnkoInternals.addView(viewManager, root)
        return root
    }
}
