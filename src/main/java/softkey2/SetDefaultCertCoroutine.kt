/*
 * Posts a certificate name to a local HTTP endpoint on the IO dispatcher, then passes the
 * resulting status code and text to the callback. Any exception becomes code 700 with its message,
 * and the output stream is closed whether or not the request succeeded.
 */
package softkey2

import app.http.HttpClient
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.setDefaultCertCoroutine(
    callback: (Int, String) -> Unit,
    softkey: SoftkeyApi,
    certName: String?
) {
    val result = async(Dispatchers.IO) {
        softkey.plainHttpUrl()
        val url = "http://127.0.0.1:18188/ixsadex/softkey" + "/setDefaultCert"
        val client = HttpClient(url)
        var outputStream: OutputStream? = null
        try {
            val conn = client.openConnection(client.address, "POST")
            conn.setRequestProperty("Content-Type", "application/json")
            outputStream = conn.outputStream
            // 发送数据
            if (certName != null) {
                // A null name sends no body bytes, though the JSON content type is still set.
                outputStream.write(certName.toByteArray())
            }
            client.readResponse(conn)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the exception has no message, toString yields the text "null".
            Pair(700, e.message.toString())
        } finally {
            client.closeQuietly(null, outputStream)
        }
    }.await()
    callback(result.first, result.second)
}
