/*
 * Sends SM2 ciphertext, the project credentials and the PIN as POST parameters to a local endpoint
 * on the IO dispatcher, then passes the returned code and text to the callback after await.
 */
package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.sm2DecryptCoroutine(
    callback: (Int, String) -> Unit,
    softkey: SoftkeyApi,
    pin: String,
    encData: ByteArray,
    whichCert: Boolean,
    isC1C3C2: Boolean
) {
    val result = async(Dispatchers.IO) {
        softkey.plainHttpUrl()
        val url = "http://127.0.0.1:18188/ixsadex/softkey" + "/sm2Den"
        val client = HttpClient(url)
        val params = hashMapOf<String, String>()
        params.put("ProjectId", softkey.projectId)
        params.put("ProjectKey", softkey.projectKey)
        params.put("Pin", pin)
        params.put("encData", Base64.encodeToString(encData, Base64.NO_WRAP))
        // A true whichCert is sent as "0" and false as "1", while isC1C3C2 maps the other way,
        // with true sent as "1".
        params.put("whichCert", if (whichCert) "0" else "1")
        params.put("isC1C3C2", if (isC1C3C2) "1" else "0")
        client.post(params, "POST")
    }.await()
    callback(result.first, result.second)
}
