/*
 * Posts a certificate authorization for a person to "/certAuthroToPerson" on the IO dispatcher,
 * then passes the returned code and message to callback.
 */
package softkey2

import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 证书授权个人
 * */
suspend fun CoroutineScope.certAuthorToPersonCoroutine(
    callback: (code: Int, msg: String) -> Unit,
    softkeyApi: SoftkeyApi,
    newPin:String,
    /** 目标用户ID（descUserId） */
    ou:String,
    /**证书到期时间
     * */
    notAfter:String,
    pin:String,
) {
    var httpResult= async(context= Dispatchers.IO) {
        val path="/certAuthroToPerson"
        val url = softkeyApi.plainHttpUrl + path
        val httpClient = HttpClient(address = url)

        val params = HashMap<String, String>()
        params["newPin"] = newPin
        // The ou argument is sent under the key "descUserId".
        params["descUserId"] = ou
        params["notAfter"] = notAfter
        params["pin"] = pin
        httpClient.post(params, "POST")
    }.await()
    // The post result's first value is passed as the code and its second as the message.
    callback(httpResult.first,httpResult.second)
}
