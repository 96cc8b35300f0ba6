/*
 * Runs one HTTPS exchange inside a coroutine. Progress indicators are switched on in the caller's
 * context, the network work runs in an async block on the IO dispatcher and is awaited, and then
 * the indicators are switched off. Inside the exchange, failures are caught and returned as
 * status/body pairs rather than thrown, so the caller sees a pair even when the request fails.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.sign.CryptoUtils.startsWithAll
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import ui.LogUtils

/**
 * Runs one form-encoded request: shows progress UI, signs or encrypts the body per encType,
 * decrypts a wrapped reply per decType, then passes (status, body) to callback.
 */
class SimpleHttpRequestCoroutine(
    private val loadingDialog: Dialog?,
    private val swipeRefreshLayout: SwipeRefreshLayout?,
    private val debugLog : Boolean,
    private val callback: ((Pair<Int, String>) -> Unit)?,
    private val url : String,
    private val params : Map<String,String>?,
    private val method : String,
    private val encKey : ByteArray,
    private val decKey : ByteArray,
    private val encType : Int,
    private val decType : Int,
    private val tag : String
) : CoroutineExecute
{
    override suspend operator fun invoke(scope: CoroutineScope){
        loadingDialog?.show()
        // The refresh flag is set only when the layout is not already refreshing, so a pull
        // gesture already in progress is left as it is.
        if (swipeRefreshLayout != null) {
            if (!swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = true
            }
        }
        // The indicators are set before the IO work starts and cleared only after await returns,
        // so they stay visible for the whole exchange.
        var responseResult = scope.async(Dispatchers.IO) {
            val certs: Array<String> = arrayOf("MIIBwTCCAWegAwIBAgIRALJ8iIFY1LM0iyEtp0bhOp4wCgYIKoZIzj0EAwIwRTET\n" +
                    "MBEGA1UEChMKU0NMLlNlcnZlcjERMA8GA1UECxMIU0pELkNlcnQxGzAZBgNVBAMM\n" +
                    "ElJPT1RfQ0VSVF8yMDE5MDQxNTAeFw0xOTA0MTUwNjA0MDBaFw0yOTA0MTIwNjA0\n" +
                    "MDBaMEUxEzARBgNVBAoTClNDTC5TZXJ2ZXIxETAPBgNVBAsTCFNKRC5DZXJ0MRsw\n" +
                    "GQYDVQQDDBJST09UX0NFUlRfMjAxOTA0MTUwWTATBgcqhkjOPQIBBggqhkjOPQMB\n" +
                    "BwNCAARGp0imyLToIf+L3ALQHk/GqJdy9kpg+u03USHYC06vtkBF/liF7q370eGF\n" +
                    "7ckN1WiexrkoKxR/DryBth6RtOQNozgwNjAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0l\n" +
                    "BAwwCgYIKwYBBQUHAwEwDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBF\n" +
                    "AiEA4AyHQT+5JmgG1b36+b2k6vHkExzLqEqzF11zx6vFc4wCIFly/sf9CZ3/6Xpw\n" +
                    "Z/dtlC3appZYyOB5h8ojAxiAwxKg")
            // The fixed certificate text is handed to SslHost together with the URL; the
            // connection and both streams are obtained from this object.
            val sslHost = SslHost(url, certs, false, null)
            var response = Pair(0, "")
            // These are held outside the try so the finally block can close whichever streams were
            // opened; both stay null if opening the connection fails.
            var dos: OutputStream? = null
            var responseStream: InputStream? = null
            try {
                val connection =
                    sslHost.openConnection(sslHost.url, method)
                dos = sslHost.openRequestStream(connection)

                // (2) request body
                val temp = ByteArrayOutputStream()
                if (params != null) {
                    for ((key, value) in params) {
                        try {
                            temp.write(URLEncoder.encode(key, "UTF-8").toByteArray())
                            temp.write("=".toByteArray())
                            temp.write(URLEncoder.encode(value, "UTF-8").toByteArray())
                            // Every pair ends with an ampersand, so a map of a to 1 and b to 2
                            // gives a=1&b=2& with a trailing separator, in the map's iteration
                            // order.
                            temp.write("&".toByteArray())
                        } catch (e: UnsupportedEncodingException) {
                            // A pair that fails to encode is logged, and the loop continues with
                            // the next one.
                            e.printStackTrace()
                            GlobalScope.launch(Dispatchers.IO) {
                                TextLogUtil.info(e.message)
                            }
                        }
                    }
                }
                var output = temp.toByteArray()
                // The encoded form is replaced, not appended to. Type 0 sends base64 of the SM2
                // ciphertext. Type 1 sends base64 of the body SM4-processed with encKey. Any other
                // value sends the plain form.
                output = when (encType) {
                    0 -> {
                        val cipherHex = EncryptUtils.encryptForNew(encKey,output)
                        CryptoUtils.base64Encode(HexUtil.fromHexString(cipherHex)).toByteArray()
                    }
                    1 -> CryptoUtils.base64Encode(CryptoUtils.sm4Process(output, true, encKey)).toByteArray()
                    else -> output
                }
                Log.i("--------", String(output))
                dos.write(output)

                // (3) response
                val status = connection.responseCode
                Log.i("server_status>>>", status.toString())
                // Only a 200 reply is read and possibly decrypted here. Any other status goes to
                // readResponse, whose pair becomes the result unchanged.
                response = if (status != HttpURLConnection.HTTP_OK) {
                    sslHost.readResponse(connection)
                } else {
                    // The request buffer is reused for the reply; without reset, the reply bytes
                    // would follow the request bytes.
                    temp.reset()
                    responseStream = sslHost.openResponseStream(connection)
                    var len = 0
                    val buffer = ByteArray(1024)
                    // Copies the stream in chunks of up to 1024 bytes until read returns -1.
                    while (responseStream.read(buffer).also { len = it } != -1) {
                        temp.write(buffer, 0, len)
                    }
                    var origResMsg = String(temp.toByteArray())

                    // A wrapped reply carries base64 ciphertext in the AgreementBackEnMsg field,
                    // which is decrypted with decKey. A decType other than 0 or 1 leaves the JSON
                    // wrapper as received.
                    if (origResMsg.contains("AgreementBackEnMsg")) {
                        // The check above is a plain substring test, so the body must also parse
                        // as JSON with that field as a string, or the catch below returns status
                        // 700.
                        val msg = JSONObject(origResMsg).getString("AgreementBackEnMsg")
                        when (decType) {
                            0 -> {
                                origResMsg = String(EncryptUtils.decryptForNew(decKey, CryptoUtils.base64Decode(msg)))
                            }
                            1 -> {
                                origResMsg = String(CryptoUtils.sm4Process(CryptoUtils.base64Decode(msg), false, decKey))
                            }
                        }
                    }
                    Pair(status, origResMsg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                GlobalScope.launch(Dispatchers.IO) {
                    TextLogUtil.info(e.message)
                }
                // Any exception inside the exchange, including one from encryption, decryption or
                // JSON parsing, becomes status 700 with the exception text as the body.
                response = Pair(700, e.toString())
            } finally {
                // (4) close all
                sslHost.closeOutputAndInput(dos,responseStream)
            }
            response
        }.await()
        // With debugLog set, the tagged result always goes to the text log, while the Android log
        // entry depends on isLoggable for HttpClient's tag.
        if(debugLog) {
            val logTag = LogUtils.getTag(HttpClient::class.java)
            val logMsg = "$tag : $responseResult"
            if (Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, logMsg)
            }
            GlobalScope.launch(Dispatchers.IO) {
                TextLogUtil.info(logMsg)
            }
        }
        loadingDialog?.dismiss()
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        // Without a callback the result is dropped after the debug logging, but the indicators
        // above are still cleared.
        if(callback != null) {
            // Any non-200 body, including the exception text that comes with status 700, is also
            // written to the text log.
            if(responseResult.first != 200){
                val errorMsg = responseResult.second
                GlobalScope.launch(Dispatchers.IO) {
                    TextLogUtil.info(errorMsg)
                }
            }
            // A body that matches CONNECT under startsWithAll, after upper-casing, is replaced
            // with a network-timeout message while its status is kept.
            if(responseResult.second.uppercase(Locale.CHINA).startsWithAll("CONNECT")){
                responseResult = Pair(responseResult.first,"网络超时，请检查网络")
            }
            callback.invoke(responseResult)
        }
    }
}
