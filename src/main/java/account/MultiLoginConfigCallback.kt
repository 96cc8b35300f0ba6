/*
 * Handles an HTTP (status, body) pair for the multi-client sign-in setting and writes the outcome
 * into the page's loadingText. On 200, the body's boolean isAllow picks the allowed or forbidden
 * label; a parse failure or a missing key shows a toast and a refresh hint. A 404 is logged and
 * treated as allowed, and any other status toasts the body.
 */
package account

import app.sign.showFragmentToast
import app.sign.TextLogUtil
import org.jetbrains.anko.info
import org.json.JSONObject
import java.net.HttpURLConnection

class MultiLoginConfigCallback(private val page: MultiClientSigninFragment) : (Pair<Int, String>) -> Unit {
    override fun invoke(result: Pair<Int, String>) {
        val (code, content) = result
        when (code) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    val jsonObject = JSONObject(content)
                    val isAllow = jsonObject.getBoolean("isAllow")
                    page.loadingText.setText(if (isAllow) "允许" else "禁止")
                } catch (e: Exception) {
                    e.stackTrace
                    page.showFragmentToast(e.toString(), 3)
                    page.loadingText.setText("数据跑丢了，刷新试试")
                }
            }

            HttpURLConnection.HTTP_NOT_FOUND -> {
                page.info("404，默认可以使用")
                TextLogUtil.info("404，默认可以使用")
                page.loadingText.setText("允许")

            }

            else -> {
                page.showFragmentToast(content, 3)
                page.loadingText.setText("数据跑丢了，刷新试试")
            }
        }
    }
}
