/*
 * Asks the local service on the loopback address to select a certificate: invoke posts only the
 * certificate type, as a decimal string, and passes the reply's code and message to the callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SelectCert(
        private val callback: (code: Int, message: String) -> Unit,
        private val credentials: SoftkeyApi,
        private val certType: Int
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher; the callback gets its (code, message) result.
        val result = scope.async(Dispatchers.IO) {
            credentials.plainHttpUrl()
            val map = HashMap<String, String>()
            // No project id or key is sent with this request.
            map["certType"] = certType.toString()

            HttpClient(address = "http://127.0.0.1:18188/ixsadex/softkey/selectCert").post(map, "POST")
        }.await()

        callback(result.first, result.second)
    }
}
