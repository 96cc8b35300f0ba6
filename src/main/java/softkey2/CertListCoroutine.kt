/*
 * Fetches one page of the certificate list from "/getCertList" by posting the paging values with
 * the project ID and key, then reports the returned code and message through callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.certListCoroutine(
    callback: (code: Int, msg: String) -> Unit,
    softkeyApi: SoftkeyApi,
    pageNo:Int,
    pageSize:Int
) {
    var httpResult= async(context= Dispatchers.IO) {
        val path="/getCertList"
        val url = softkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        // Paging values are sent as decimal text, so a pageNo of 2 becomes "2".
        params["pageNo"] = pageNo.toString()
        params["pageSize"] = pageSize.toString()
        params["ProjectId"] = softkeyApi.projectId
        params["ProjectKey"] = softkeyApi.projectKey
        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
