/*
 * Performs a GET request through SslHost on the IO dispatcher while the optional dialog and
 * refresh spinner are shown, then logs the outcome and hands a status/body pair to the callback.
 * The caller suspends until the request finishes, so the UI changes before and after it happen on
 * the caller's dispatcher. Exceptions become status 700 with the exception message instead of
 * propagating.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.sign.CryptoUtils.startsWithAll
import app.sign.CryptoUtils.trimTrailingSeparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jetbrains.anko.AnkoLogger
import java.net.URLEncoder
import java.util.Locale

suspend fun httpGetRequestCoroutine(
    dialog: Dialog?, refreshLayout: SwipeRefreshLayout?,
    logResult: Boolean, callback: ((Pair<Int, String>) -> Unit)?, url: String, params: Map<String, String>?,
    tag: String
) {
    dialog?.show()
    if (refreshLayout != null && !refreshLayout.isRefreshing) {
        refreshLayout.setRefreshing(true)
    }
    // async on IO followed at once by await moves only the network work off the caller's thread,
    // and the function resumes with its result.
    val result = coroutineScope {
		async(Dispatchers.IO) {
			val sslHost = SslHost(
				url,
				arrayOf("MIIBwTCCAWegAwIBAgIRALJ8iIFY1LM0iyEtp0bhOp4wCgYIKoZIzj0EAwIwRTET\nMBEGA1UEChMKU0NMLlNlcnZlcjERMA8GA1UECxMIU0pELkNlcnQxGzAZBgNVBAMM\nElJPT1RfQ0VSVF8yMDE5MDQxNTAeFw0xOTA0MTUwNjA0MDBaFw0yOTA0MTIwNjA0\nMDBaMEUxEzARBgNVBAoTClNDTC5TZXJ2ZXIxETAPBgNVBAsTCFNKRC5DZXJ0MRsw\nGQYDVQQDDBJST09UX0NFUlRfMjAxOTA0MTUwWTATBgcqhkjOPQIBBggqhkjOPQMB\nBwNCAARGp0imyLToIf+L3ALQHk/GqJdy9kpg+u03USHYC06vtkBF/liF7q370eGF\n7ckN1WiexrkoKxR/DryBth6RtOQNozgwNjAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0l\nBAwwCgYIKwYBBQUHAwEwDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBF\nAiEA4AyHQT+5JmgG1b36+b2k6vHkExzLqEqzF11zx6vFc4wCIFly/sf9CZ3/6Xpw\nZ/dtlC3appZYyOB5h8ojAxiAwxKg"),
				false,
				null
			)
			try {
				var requestUrl = sslHost.url
				// Keys and values are URL-encoded as UTF-8, so {a=1, b=x y} gives url?a=1&b=x+y&
				// before the last & is trimmed. A non-null empty map leaves url? as it is.
				if (params != null) {
					val stringBuilder = StringBuilder(requestUrl)
					stringBuilder.append("?")
					for ((key, value) in params) {
						stringBuilder.append(URLEncoder.encode(key, "UTF-8"))
						stringBuilder.append("=")
						stringBuilder.append(URLEncoder.encode(value, "UTF-8"))
						stringBuilder.append("&")
					}
					requestUrl = if (stringBuilder.endsWith("&")) {
						stringBuilder.trimTrailingSeparator("&")
					} else {
						stringBuilder.toString()
					}
				}
				val conn = sslHost.openConnection(requestUrl, "GET")
				return@async sslHost.readResponse(conn)
			} catch (e: Exception) {
				e.printStackTrace()
				TextLogUtil.info(e.message)
				Pair(700, e.message.toString())
			}
		}.await()
    }
    if (logResult) {
        val loggerTag = AnkoLogger(HttpClient::class.java).loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(
                loggerTag, "$tag : $result"
            )
        }
        TextLogUtil.info("$tag : $result")
    }
    dialog?.dismiss()
    if (refreshLayout != null && refreshLayout.isRefreshing) {
        refreshLayout.setRefreshing(false)
    }
    // With no callback the result is only logged, and only if logResult is set.
    if (callback != null) {
        if (result.first != 200) {
            TextLogUtil.info(result.second)
        }
        // When the upper-cased message matches CONNECT through startsWithAll, the text is replaced
        // by a network-timeout notice and the status code is kept.
        val upperMessage = result.second.uppercase(Locale.CHINA)
        val finalResult = if (upperMessage.startsWithAll("CONNECT")) {
            Pair(result.first, "网络超时，请检查网络")
        } else {
            result
        }
        callback(finalResult)
    }
}
