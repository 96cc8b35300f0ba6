/*
 * Starts OtherFunctionActivity with extras that select the web explorer page type and carry the
 * title and URL to show.
 */
package util

import android.content.Context
import android.content.Intent
import app.ui.PageType
import com.briralia.sclandroidclient.pages.OtherFunctionActivity

/** Opens [url] in the in-app browser under [title]. */
fun startWebExplorerActivity(context: Context, title: String, url: String) {
    context.startActivity(
        Intent(context, OtherFunctionActivity::class.java)
            .putExtra("ToWitchFg", PageType.FG_WEB_EXPLORER_BASE)
            .putExtra("WEB_TITLE", title)
            .putExtra("WEB_URL", url)
    )
}
