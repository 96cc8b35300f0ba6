package account

import app.sign.showFragmentToast
import app.sign.TextLogUtil.info as writeLogInBackground
import org.jetbrains.anko.info
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Sets loadingText to allowed or forbidden from the "isAllow" field of the response.
 */
class AccountStatusCallback(private val ref: MultiClientSigninFragment) : (Pair<Int, String>) -> Unit {
    override fun invoke(result: Pair<Int, String>) {
        val (code, content) = result
        when (code) {
            HttpURLConnection.HTTP_OK -> {
                // If the body is not JSON or has no boolean "isAllow", the exception is shown as a
                // toast along with the retry text.
                try {
                    val jsonObject = JSONObject(content)
                    val isAllow = jsonObject.getBoolean("isAllow")
                    ref.loadingText.setText(if (isAllow) "允许" else "禁止")
                } catch (e: Exception) {
                    e.stackTrace
                    ref.showFragmentToast(e.toString(), 3)
                    ref.loadingText.setText("数据跑丢了，刷新试试")
                }
            }

            // A 404 counts as allowed and is only logged.
            HttpURLConnection.HTTP_NOT_FOUND -> {
                ref.info("404，默认可以使用")
                writeLogInBackground("404，默认可以使用")
                ref.loadingText.setText("允许")

            }

            else -> {
                // Any other status shows the response body as a toast.
                ref.showFragmentToast(content, 3)
                ref.loadingText.setText("数据跑丢了，刷新试试")
            }
        }
    }
}
