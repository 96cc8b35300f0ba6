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
    SoftkeyApi: SoftkeyApi,
    newPin:String,
    /** OU，同时作为容器ID发送 */
    ou:String,
    /**应用ID*/
    AppId:String,
    /** 证书业务类型 */
    CertOperateType:String,
    /***
     * 容器是否惟一
    0：不惟一
    1：惟一
    */
    HasUnicalPin:Boolean,
    /**原证书容器唯一ID*/
    OldContainerUniqID:String,
    ThreeId:String,
    /** 证书类型 */
    CertType:String,
    /** 申请证书的CA类型 */
    CAType:String,
) {
    var httpResult= async(context= Dispatchers.IO) {
        val path="/certApply"
        val url = SoftkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["ProjectId"] = SoftkeyApi.projectId
        params["ProjectKey"] = SoftkeyApi.projectKey
        params["newPin"] = newPin
        params["ou"] = ou
        params["containerId"] = ou
        params["AppId"] = AppId
        params["CertOperateType"] = CertOperateType
        params["HasUnicalPin"] = if(HasUnicalPin)"1"else "0"
        params["OldContainerUniqID"] = OldContainerUniqID
        params["ThreeId"] = ThreeId
        params["CertType"] = CertType
        params["CAType"] = CAType
        params["NEWSERVER"] = "NEWSERVER"
        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
