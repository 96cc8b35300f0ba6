package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.certListCoroutine(
    callback: (code: Int, msg: String) -> Unit,
    SoftkeyApi: SoftkeyApi,
    pageNo:Int,
    pageSize:Int
) {
    var httpResult= async(context= Dispatchers.IO) {
        val path="/getCertList"
        val url = SoftkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["pageNo"] = pageNo.toString()
        params["pageSize"] = pageSize.toString()
        params["ProjectId"] = SoftkeyApi.projectId
        params["ProjectKey"] = SoftkeyApi.projectKey
        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
