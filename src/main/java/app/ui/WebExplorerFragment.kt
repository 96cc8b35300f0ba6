/*
 * Builds the browser page from ExplorerViewFactory, then sets up the top bar, the web clients and
 * the download listener before loading the URL, so they apply from the first load. webView and
 * progressBar are lateinit and are read right after the view is built.
 */
package app.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.qmuiteam.qmui.widget.webview.QMUIWebView
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient
import org.jetbrains.anko.AnkoContextImpl

/**
 * The in-app browser: opens arguments "EXTRA_URL" under the title "EXTRA_TITLE", with no top bar when
 * "EXTRA_SHOW_HEADER" is false; back goes back in the page history first.
 */
class WebExplorerFragment : BaseFragment() {
    lateinit var webView: QMUIWebView
    lateinit var progressBar: ProgressBar

    override fun getTopBarOptions(): PageType = PageType.FG_WEB_EXPLORER_BASE

    override fun createView(): View {
        rootView = ExplorerViewFactory().createView(AnkoContextImpl(requireContext(), this, false))
        // The back icon steps back through the page history and leaves the fragment only when
        // there is none.
        initTopbar({ if (webView.canGoBack()) webView.goBack() else popBackStack() })
        arguments?.getString("EXTRA_TITLE")?.let { topBar.setTitle(it) }
        // The default is true, so a missing extra keeps the top bar.
        if (arguments?.getBoolean("EXTRA_SHOW_HEADER", true) == false) topBar.visibility = View.GONE
        webView.webViewClient = QMUIWebViewClient(false, true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // At 40 the bar shows at 40%, and at 100 it hides.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        webView.setDownloadListener(WebDownloadListener(this))
        // Without a URL, a blank page loads.
        webView.loadUrl(arguments?.getString("EXTRA_URL") ?: "about:blank")
        return rootView
    }
}
