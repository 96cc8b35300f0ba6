/*
 * Encrypts data with SM4 through a local endpoint: the plaintext and key are Base64-encoded and
 * posted with the project credentials on the IO dispatcher, and the resulting code and text go to
 * the callback.
 */
package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.sm4EncryptCoroutine(
    callback: (Int, String) -> Unit,
    softkey: SoftkeyApi,
    oriData: ByteArray,
    sm4Key: ByteArray
) {
    val result = async(Dispatchers.IO) {
        softkey.plainHttpUrl()
        val url = "http://127.0.0.1:18188/ixsadex/softkey" + "/sm4Enc"
        val client = HttpClient(url)
        val params = hashMapOf<String, String>()
        params.put("ProjectId", softkey.projectId)
        params.put("ProjectKey", softkey.projectKey)
        params.put("oriData", Base64.encodeToString(oriData, Base64.NO_WRAP))
        params.put("sm4Key", Base64.encodeToString(sm4Key, Base64.NO_WRAP))
        client.post(params, "POST")
    }.await()
    // This runs after await, so the callback executes in the calling coroutine's context rather
    // than on the IO dispatcher.
    callback(result.first, result.second)
}
