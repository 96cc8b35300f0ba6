package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.briralia.sclandroidclient.R
import m4.o_2
import m4.q_2

class ExplorerViewFactory : LoggablePage<WebExplorerFragment> {
    override fun createView(scope: l6.e_2<out WebExplorerFragment>): View {
        // Throws ClassCastException if scope is not an l6.f_2 or its c is not a
        // WebExplorerFragment.
        val root = q_2(m6.a_2.e(m6.a_2.d(scope), 0))
        val scopeImpl = scope as l6.f_2<*>
        val owner = scopeImpl.c as WebExplorerFragment

        // The web view is added to the FrameLayout before the top bar, so the top bar is drawn
        // over it.
        val webView = t4.e_2(m6.a_2.e(m6.a_2.d(root), 0))
        m6.a_2.b(root, webView)
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The owner keeps references to the web view, progress bar and top bar.
        owner.webView = webView

        val topBar = o_2(m6.a_2.e(m6.a_2.d(root), 0))
        // Lets the top bar take padding for system bars such as the status bar.
        topBar.fitsSystemWindows = true
        val progressBar = ProgressBar(
            m6.a_2.e(m6.a_2.d(topBar), 0),
            null,
            android.R.attr.progressBarStyleHorizontal
        )
        progressBar.progressDrawable =
            progressBar.resources.getDrawable(R.drawable.web_explorer_progress)
        m6.a_2.b(topBar, progressBar)
        // thin progress bar along the bottom edge of the top bar
        val progressParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            y4.c_2.d(topBar.context, 2)
        )
        progressParams.gravity = Gravity.BOTTOM
        progressBar.layoutParams = progressParams
        owner.progressBar = progressBar

        m6.a_2.b(root, topBar)
        topBar.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        owner.topBar = topBar

        m6.a_2.b(scope, root)
        return scopeImpl.b()
    }
}
