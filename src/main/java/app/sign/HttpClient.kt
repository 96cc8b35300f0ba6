/*
 * Runs HTTP requests in coroutines started on the main dispatcher and reports each outcome to an
 * optional callback as a (status code, body text) pair. get, post and postBytes only launch and
 * hand their arguments to request routines. postJson does the whole cycle itself: it shows the
 * dialog and spinner, sends the JSON body on the IO dispatcher through SslHost, logs, resets the
 * UI and then calls back. Exceptions inside postJson become a pair with code 700 and the exception
 * message instead of being thrown.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.ClientFlags
import app.sign.CryptoUtils.startsWithAll
import java.io.OutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.json.JSONObject

object HttpClient : AnkoLogger {
    /**
     * The logging default comes from ClientFlags.isAttemptLimitReached(), which Kotlin evaluates
     * on each call, not once.
     */
    fun get(
        url: String,
        map: Map<String, String>?,
        logTag: String,
        dialog: Dialog? = null,
        refreshLayout: SwipeRefreshLayout? = null,
        logResult: Boolean = ClientFlags.isAttemptLimitReached(),
        callback: ((Pair<Int, String>) -> Unit)? = null,
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            httpGetRequestCoroutine(
                dialog,
                refreshLayout,
                logResult,
                callback,
                url,
                map,
                logTag
            )
        }
    }

    fun post(
        url: String,
        map: Map<String, String>? = null,
        logTag: String,
        dialog: Dialog? = null,
        refreshLayout: SwipeRefreshLayout? = null,
        methodName: String = "POST",
        showError: Boolean = ClientFlags.isAttemptLimitReached(),
        callback: ((Pair<Int, String>) -> Unit)? = null,
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            simpleHttpRequest(
                dialog,
                refreshLayout,
                showError,
                callback,
                url,
                map,
                methodName,
                logTag
            )
        }
    }
    /**
     * Adds encryption and decryption keys and types, which are passed unchanged to
     * SimpleHttpRequestCoroutine.
     */
    fun postBytes(
        url: String,
        map: Map<String, String>? = null,
        logTag: String,
        encKey: ByteArray,
        decKey: ByteArray,
        encType: Int,
        decType: Int,
        dialog: Dialog? = null,
        refreshLayout: SwipeRefreshLayout? = null,
        methodName: String = "POST",
        showError: Boolean = ClientFlags.isAttemptLimitReached(),
        callback: ((Pair<Int, String>) -> Unit)? = null,
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            // The routine object is called inside the launched main-dispatcher job and receives
            // that job's scope.
            SimpleHttpRequestCoroutine(
                dialog,
                refreshLayout,
                showError,
                callback,
                url,
                map,
                methodName,
                encKey,
                decKey,
                encType,
                decType,
                logTag
            ).invoke(this)
        }
    }
    fun postJson(
        url: String,
        jsonObj: JSONObject,
        logTag: String,
        dialog: Dialog? = null,
        refreshLayout: SwipeRefreshLayout? = null,
        methodName: String = "POST",
        showLog: Boolean = ClientFlags.isAttemptLimitReached(),
        callback: ((Pair<Int, String>) -> Unit)? = null,
    ) {

        GlobalScope.launch(Dispatchers.Main) {
            // These UI changes happen on the main dispatcher before the blocking work moves to IO.
            dialog?.show()
            if (refreshLayout != null && !refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = true
            }
            // async on IO followed by await suspends this main-dispatcher coroutine without
            // blocking it until the response or failure pair is ready.
            val result = GlobalScope.async(Dispatchers.IO) {
                // Pinned root certificate of the server
                val requester = SslHost(
                    url,
                    arrayOf("""
                MIIBwTCCAWegAwIBAgIRALJ8iIFY1LM0iyEtp0bhOp4wCgYIKoZIzj0EAwIwRTET
                MBEGA1UEChMKU0NMLlNlcnZlcjERMA8GA1UECxMIU0pELkNlcnQxGzAZBgNVBAMM
                ElJPT1RfQ0VSVF8yMDE5MDQxNTAeFw0xOTA0MTUwNjA0MDBaFw0yOTA0MTIwNjA0
                MDBaMEUxEzARBgNVBAoTClNDTC5TZXJ2ZXIxETAPBgNVBAsTCFNKRC5DZXJ0MRsw
                GQYDVQQDDBJST09UX0NFUlRfMjAxOTA0MTUwWTATBgcqhkjOPQIBBggqhkjOPQMB
                BwNCAARGp0imyLToIf+L3ALQHk/GqJdy9kpg+u03USHYC06vtkBF/liF7q370eGF
                7ckN1WiexrkoKxR/DryBth6RtOQNozgwNjAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0l
                BAwwCgYIKwYBBQUHAwEwDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBF
                AiEA4AyHQT+5JmgG1b36+b2k6vHkExzLqEqzF11zx6vFc4wCIFly/sf9CZ3/6Xpw
                Z/dtlC3appZYyOB5h8ojAxiAwxKg
            """.trimIndent()),false,null
                )
                // The stream is declared outside try so finally can close it. It stays null if
                // opening the connection fails, and only the writer is handed over for closing.
                var output:OutputStream?=null
                try{
                    val connection = requester.openConnection(requester.url, methodName)
                    connection.setRequestProperty("Content-Type", "application/json")
                    output = requester.openRequestStream(connection)
                    // toByteArray without a charset encodes the JSON text as UTF-8.
                    output.write(jsonObj.toString().toByteArray())
                    return@async requester.readResponse(connection)
                }catch (e:Exception){
                    e.printStackTrace();
                    GlobalScope.launch(Dispatchers.IO){
                        LogCoroutine(e.message)
                    }
                    // Every exception becomes status 700. A null message turns into the text
                    // "null" through toString.
                    return@async Pair<Int, String>(700, e.message.toString())

                }finally {
                    requester.closeReaderAndWriter(null, output)
                }
            }.await();

            if (showLog) {
                val tag = loggerTag
                // A Pair prints as (code, body), so the logged line reads like "tag : (200,
                // body)".
                val message = "$logTag : $result"
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, message)
                }
                GlobalScope.launch(
                    Dispatchers.IO,
                ) {
                    LogCoroutine(message)
                }

            }
            // The dialog and spinner are reset whether or not a callback was given, and always
            // before the callback runs.
            dialog?.dismiss()
            if (refreshLayout != null && refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
            if (callback != null) {
                var finalResult = result
                // Non-200 bodies are logged here only when a callback exists, apart from the
                // showLog logging above.
                if(result.first!=200){
                    GlobalScope.launch(Dispatchers.IO){
                        LogCoroutine(result.second);
                    }
                }
                // Upper-casing makes the prefix check ignore case. The status code is kept, and
                // only the message text may be replaced.
                val upperMessage = result.second.uppercase(Locale.CHINA);
                // Connection failures are reported to the caller as a network timeout
                if (upperMessage.startsWithAll("CONNECT")) {
                    finalResult = Pair(result.first, "网络超时，请检查网络");
                }
                // The callback runs on the main dispatcher, after the await has returned.
                callback.invoke(
                    finalResult
                )
            }
        }
    }

}
