/*
 * Logs in by posting the username, password, random value and project credentials to "/login" on
 * the IO dispatcher, then reports the returned code and message through callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.loginCoroutine(
    callback: (code: Int, msg: String) -> Unit,
    softkeyApi: SoftkeyApi,
    username:String,
    password:String,
    random:String,
) {
    // Because the async block is awaited right away, callback runs only after the post has
    // returned.
    var httpResult= async(context= Dispatchers.IO) {
        val path="/login"
        val url = softkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["username"] = username
        params["password"] = password
        params["random"] = random
        params["ProjectId"] = softkeyApi.projectId
        params["ProjectKey"] = softkeyApi.projectKey
        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
