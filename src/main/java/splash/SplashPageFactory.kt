/*
 * Builds the launcher screen. A web view shows a bundled HTML page and fills the space above a
 * 90dp white footer holding the logo and a skip label. A tap on the footer opens HomeActivity and
 * finishes the owning activity. The web view's client reloads the bundled page when a main-frame
 * load of another URL fails. On any SSL error it logs the error and cancels the load.
 */
package splash

import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.sign.LogCoroutine
import app.ui.LoggablePage
import com.briralia.sclandroidclient.AkaiLauncherActivity
import com.briralia.sclandroidclient.R
import com.briralia.sclandroidclient.pages.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import com.qmuiteam.qmui.widget.webview.QMUIWebView
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient

class SplashPageFactory : LoggablePage<AkaiLauncherActivity> {

    override fun createView(ui: AnkoContext<AkaiLauncherActivity>): View {
        ui.verticalLayout {
            // Height 0 with weight 1 in the lparams below lets the web view take all the height
            // the 90dp footer leaves.
            ankoView({ QMUIWebView(it) }, theme = 0) {
                loadUrl("file:///android_asset/indexAPP/APPindex0.html")
                webViewClient = object : QMUIWebViewClient(true, true) {

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        // Back to the bundled page when another page fails to load; an error of the
                        // bundled page itself or of a resource leaves the page as it is.
                        if (request.isForMainFrame && request.url.toString() != "file:///android_asset/indexAPP/APPindex0.html")
                            // Leaving out the bundled URL means a failure of that page cannot
                            // start reload after reload.
                            this@ankoView.loadUrl("file:///android_asset/indexAPP/APPindex0.html")
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError) {
                        // The Android log line is written only when INFO is loggable for the tag,
                        // but the LogCoroutine is launched every time.
                        val tag = this@SplashPageFactory.loggerTag
                        if (Log.isLoggable(tag, Log.INFO)) {
                            Log.i(tag, "webview ignore ssl check")
                        }
                        GlobalScope.launch(Dispatchers.IO, block = LogCoroutine("webview ignore ssl check"))
                        // Content with an invalid certificate is not loaded
                        handler?.cancel()
                    }
                }
            }.lparams(matchParent, 0, 1.0f)

            relativeLayout {
                // The listener is on the whole footer, so a tap on the logo or on the skip label
                // acts the same way.
                onClick {
                    ui.ctx.startActivity<HomeActivity>()
                    ui.owner.finish()
                }
                padding = dip(16)
                backgroundColorResource = R.color.colorWhite
                imageView {
                    imageResource = R.drawable.ic_app_logo
                }.lparams(wrapContent, dip(80)) {
                    centerInParent()
                }
                textView {
                    text = "跳过"
                    gravity = 4
                    textSize = 14f
                    padding = dip(3)
                    backgroundResource = R.drawable.circle_textview_gray_bg
                }.lparams(wrapContent, wrapContent) {
                    // The skip label is pinned to the end edge and centred vertically, while the
                    // logo stays centred in the footer.
                    alignParentEnd()
                    centerVertically()
                }
            }.lparams(matchParent, dip(90))
        }
        return ui.view
    }
}
