/*
 * Encrypts data with SM2 through a local endpoint: the project credentials and Base64 plaintext
 * are posted on the IO dispatcher, and the returned code and text go to the callback.
 */
package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.sm2EncryptCoroutine(
    callback: (Int, String) -> Unit,
    softkey: SoftkeyApi,
    oriData: ByteArray,
    whichCert: Boolean,
    isC1C3C2: Boolean
) {
    val result = async(Dispatchers.IO) {
        softkey.plainHttpUrl()
        val url = "http://127.0.0.1:18188/ixsadex/softkey" + "/sm2Enc"
        val client = HttpClient(url)
        val params = hashMapOf<String, String>()
        params.put("ProjectId", softkey.projectId)
        params.put("ProjectKey", softkey.projectKey)
        params.put("oriData", Base64.encodeToString(oriData, Base64.NO_WRAP))
        params.put("whichCert", if (whichCert) "0" else "1")
        params.put("isC1C3C2", if (isC1C3C2) "1" else "0")
        // Nothing here catches exceptions, so a failure inside post is rethrown by await instead
        // of reaching the callback.
        client.post(params, "POST")
    }.await()
    callback(result.first, result.second)
}
