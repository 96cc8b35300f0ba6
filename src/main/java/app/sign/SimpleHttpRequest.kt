/*
 * Shows the optional dialog and refresh spinner, then runs the request on Dispatchers.IO through
 * SslHost with an embedded certificate and a Connection: close header. It suspends until the
 * (status, body) pair returns. Back on the caller's dispatcher it optionally logs the pair, hides
 * both indicators and hands the pair to the callback. A body flagged as a CONNECT failure is
 * replaced by a network-timeout message. View calls run outside the IO block, so the caller's
 * scope must be able to touch views.
 */
package app.sign

import android.app.Dialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.sign.CryptoUtils.startsWithAll
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

suspend fun CoroutineScope.simpleHttpRequest(
    dialog: Dialog?,
    refreshLayout: SwipeRefreshLayout?,
    showError: Boolean,
    callback: ((Pair<Int, String>) -> Unit)?,
    url: String,
    params: Map<String, String>?,
    method: String,
    logPrefix: String
) {
    dialog?.show()
    if (refreshLayout != null && !refreshLayout.isRefreshing) {
        refreshLayout.isRefreshing = true
    }
    // async followed by await suspends the coroutine instead of blocking the calling thread.
    val pair = async(Dispatchers.IO) {
        SslHost(
            url,
            arrayOf(
                "MIIBwTCCAWegAwIBAgIRALJ8iIFY1LM0iyEtp0bhOp4wCgYIKoZIzj0EAwIwRTET\n" +
                        "MBEGA1UEChMKU0NMLlNlcnZlcjERMA8GA1UECxMIU0pELkNlcnQxGzAZBgNVBAMM\n" +
                        "ElJPT1RfQ0VSVF8yMDE5MDQxNTAeFw0xOTA0MTUwNjA0MDBaFw0yOTA0MTIwNjA0\n" +
                        "MDBaMEUxEzARBgNVBAoTClNDTC5TZXJ2ZXIxETAPBgNVBAsTCFNKRC5DZXJ0MRsw\n" +
                        "GQYDVQQDDBJST09UX0NFUlRfMjAxOTA0MTUwWTATBgcqhkjOPQIBBggqhkjOPQMB\n" +
                        "BwNCAARGp0imyLToIf+L3ALQHk/GqJdy9kpg+u03USHYC06vtkBF/liF7q370eGF\n" +
                        "7ckN1WiexrkoKxR/DryBth6RtOQNozgwNjAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0l\n" +
                        "BAwwCgYIKwYBBQUHAwEwDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBF\n" +
                        "AiEA4AyHQT+5JmgG1b36+b2k6vHkExzLqEqzF11zx6vFc4wCIFly/sf9CZ3/6Xpw\n" +
                        "Z/dtlC3appZYyOB5h8ojAxiAwxKg"
            ),
            false,
            mapOf(
                "Connection" to "close"     //关闭keepalive
            )
        )
            .sendRequest(params, method)
    }.await()
    // showError controls only logging; it never shows anything to the user.
    if (showError) {
        AnkoLogger(HttpClient::class.java).info("$logPrefix : $pair")
        TextLogUtil.info("$logPrefix : $pair")
    }
    if (dialog != null) {
        dialog.dismiss()
    }
    // The spinner is reset only if still running, mirroring the check made before the request.
    if (refreshLayout != null) if (refreshLayout.isRefreshing) refreshLayout.isRefreshing = false
    if (callback != null) {
        // A non-200 status logs the body, but the callback still receives it unchanged unless the
        // CONNECT check matches.
        if (pair.first != 200) {
            TextLogUtil.info(pair.second)
        }
        // Uppercasing makes the test case-insensitive, so a body beginning "connect" is checked as
        // "CONNECT"; when it matches, the status is kept and only the text is replaced.
        if (pair.second.uppercase(Locale.CHINA).startsWithAll("CONNECT")) {
            callback.invoke(Pair(pair.first, "网络超时，请检查网络"))
        } else {
            callback.invoke(pair)
        }
    }
}
