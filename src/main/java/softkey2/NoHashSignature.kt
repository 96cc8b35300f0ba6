/*
 * Sends caller bytes to the local noHashSign endpoint on the loopback address: invoke posts the
 * PIN, project id and key, iType as "1" or "0" and the bytes as Base64, then gives the reply's
 * code and message to the callback.
 */
package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class NoHashSignature(
        private val callback: (code: Int, message: String) -> Unit,
        private val credentials: SoftkeyApi,
        private val pin: String,
        private val iType: Boolean,
        private val oriData: ByteArray
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher; the callback gets its (code, message) result.
        val result = scope.async(Dispatchers.IO) {
            credentials.plainHttpUrl()
            val map = HashMap<String, String>()
            map["Pin"] = pin
            map["ProjectId"] = credentials.projectId
            map["ProjectKey"] = credentials.projectKey
            map["iType"] = if (iType) "1" else "0"
            // NO_WRAP keeps the Base64 value free of line breaks, and every three bytes become
            // four characters.
            map["oriData"] = Base64.encodeToString(oriData, Base64.NO_WRAP)

            HttpClient(address = "http://127.0.0.1:18188/ixsadex/softkey/noHashSign").post(map, "POST")
        }.await()

        callback(result.first, result.second)
    }
}
