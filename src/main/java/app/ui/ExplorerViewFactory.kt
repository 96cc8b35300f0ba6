/*
 * Builds the web explorer page's view tree through Anko internals and hands the key views to the
 * owning WebExplorerFragment. A window-inset root holds a full-size web view, then a top bar added
 * after it so it draws on top, with a 2dp horizontal progress bar pinned to the top bar's bottom
 * edge. Each view is stored on the owner's webView, progressBar and topBar fields as it is made,
 * so the fragment can reach them once createView returns.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.webview.QMUIWebView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.AnkoContext

class ExplorerViewFactory : LoggablePage<WebExplorerFragment> {
    override fun createView(scope: AnkoContext<out WebExplorerFragment>): View {
        val root = QMUIWindowInsetLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(scope), 0))
        val owner = scope.owner

        val webView = QMUIWebView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        AnkoInternals.addView(root, webView)
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        owner.webView = webView

        val topBar = QMUITopBarLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        // With fitsSystemWindows the top bar is padded clear of the system bars, while the web
        // view beneath it keeps the full height.
        topBar.fitsSystemWindows = true
        val progressBar = ProgressBar(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(topBar), 0),
            null,
            android.R.attr.progressBarStyleHorizontal
        )
        progressBar.progressDrawable =
            progressBar.resources.getDrawable(R.drawable.web_explorer_progress)
        AnkoInternals.addView(topBar, progressBar)
        // thin progress bar along the bottom edge of the top bar
        val progressParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            QMUIDisplayHelper.dp2px(topBar.context, 2)
        )
        progressParams.gravity = Gravity.BOTTOM
        progressBar.layoutParams = progressParams
        owner.progressBar = progressBar

        AnkoInternals.addView(root, topBar)
        topBar.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        owner.topBar = topBar

        // The root goes into the Anko scope, and the scope's own view is what gets returned, not
        // root itself.
        AnkoInternals.addView(scope, root)
        return scope.view
    }
}
