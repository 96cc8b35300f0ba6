/*
 * Sets a new common PIN through the local service on the loopback address: invoke posts project
 * id, project key and the new PIN, with no current PIN, then passes the reply's code and message
 * to the callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SetCommonPin(
        private val callback: (code: Int, message: String) -> Unit,
        private val credentials: SoftkeyApi,
        private val newPin: String
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher; the callback gets its (code, message) result.
        val result = scope.async(Dispatchers.IO) {
            credentials.plainHttpUrl()
            val map = HashMap<String, String>()
            map["ProjectId"] = credentials.projectId
            map["ProjectKey"] = credentials.projectKey
            map["newPin"] = newPin

            HttpClient(address = "http://127.0.0.1:18188/ixsadex/softkey/setCommonPin").post(map, "POST")
        }.await()

        // This runs on the coroutine that called invoke, not on the IO dispatcher.
        callback(result.first, result.second)
    }
}
