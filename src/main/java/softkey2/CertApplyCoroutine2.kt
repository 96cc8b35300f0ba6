/*
 * Sends a certificate application to "/certApply". The arguments and the project ID and key from
 * softkeyApi go into a string map, which is posted on the IO dispatcher. Once the request
 * finishes, the returned code and message are passed to callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/***
 * 证书申请
 * */
suspend fun CoroutineScope.certApplyCoroutine2(
    callback: (code: Int, msg: String) -> Unit,
    softkeyApi: SoftkeyApi,
    newPin:String,
    /** OU，同时作为容器ID发送 */
    ou:String,
    /**应用ID*/
    appId:String,
    /** 证书业务类型 */
    certOperateType:String,
    /***
     * 容器是否惟一
    0：不惟一
    1：惟一
    */
    hasUniquePin:Boolean,
    /**原证书容器唯一ID*/
    oldContainerUniqId:String,
    threeId:String,
    /** 证书类型 */
    certType:String,
    /** 申请证书的CA类型 */
    caType:String,
) {
    // The async block is awaited at once, so this function suspends until the post returns, and
    // callback then runs in the caller's context.
    var httpResult= async(context= Dispatchers.IO) {
        val path="/certApply"
        val url = softkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["ProjectId"] = softkeyApi.projectId
        params["ProjectKey"] = softkeyApi.projectKey
        params["newPin"] = newPin
        params["ou"] = ou
        // ou is sent twice, under both "ou" and "containerId".
        params["containerId"] = ou
        params["AppId"] = appId
        params["CertOperateType"] = certOperateType
        // The flag is sent as text: true gives "1" and false gives "0".
        params["HasUnicalPin"] = if(hasUniquePin)"1"else "0"
        params["OldContainerUniqID"] = oldContainerUniqId
        params["ThreeId"] = threeId
        params["CertType"] = certType
        params["CAType"] = caType
        params["NEWSERVER"] = "NEWSERVER"
        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
