package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class Logout(
        private val callback: (code: Int, message: String) -> Unit,
        private val credentials: SoftkeyApi
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher; the callback gets its (code, message) result.
        val result = scope.async(Dispatchers.IO) {
            credentials.plainHttpUrl()
            // Sends no form fields.
            HttpClient(address = "http://127.0.0.1:18188/ixsadex/softkey/logout").post(null, "POST")
        }.await()

        // Runs in the caller's context after await; if the request throws, await rethrows it and
        // the callback is skipped.
        callback(result.first, result.second)
    }
}
