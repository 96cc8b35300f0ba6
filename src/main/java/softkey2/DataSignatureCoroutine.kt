/*
 * Signs data through "/signature". The raw bytes are Base64-encoded and posted with the PIN and
 * project credentials on the IO dispatcher, and the returned code and message go to callback.
 */
package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**数据签名*/
suspend fun CoroutineScope.dataSignatureCoroutine(
    callback: (code: Int, msg: String) -> Unit,
    softkeyApi: SoftkeyApi,
    pin:String,
    /** 签名值类型 */
    iType:Boolean,
    oriData:ByteArray
) {
    var httpResult= async(context= Dispatchers.IO) {
        val path="/signature"
        val url = softkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["Pin"] = pin
        params["ProjectId"] = softkeyApi.projectId
        params["ProjectKey"] = softkeyApi.projectKey
        // The signature value type is sent as "1" for true and "0" for false.
        params["iType"] = if(iType)"1"else "0"
        // NO_WRAP leaves out line breaks, so the whole byte array travels as a single unbroken
        // form value.
        params["oriData"] = Base64.encodeToString(oriData,Base64.NO_WRAP)

        httpClient.post(params, "POST")
    }.await()
    callback(httpResult.first,httpResult.second)
}
