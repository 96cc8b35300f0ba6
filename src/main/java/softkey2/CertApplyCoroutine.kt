/*
 * Posts a certificate application to the local HTTP service. The invoke extension builds a form
 * from the project credentials and the applicant fields, and sends it on the IO dispatcher. It
 * then hands the returned code and message to resultCallback in the caller's coroutine context.
 */
package softkey2

import android.util.Log
import app.http.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal object CertApplyCoroutine {
    suspend operator fun CoroutineScope.invoke(
        resultCallback: (code: Int, message: String) -> Unit,
        api: SoftkeyApi,
        newPin: String,
        cn: String,
        ou: String,
        containerName: String,
        appId: String,
        certOperateType: String,
        hasUniquePin: Boolean,
        oldContainerId: String
    ) {
        val result = async(Dispatchers.IO) {
            val url = SoftkeyApi.plainHttpUrl(api) + "/certApply"
            val client = HttpClient(url)
            val params = HashMap<String, String>()
            params["ProjectId"] = api.projectId
            params["ProjectKey"] = api.projectKey
            params["newPin"] = newPin
            params["cn"] = cn
            params["ou"] = ou
            // An empty container name falls back to ou, so containerName "" with ou "dept" sends
            // containerId=dept.
            params["containerId"] = if (containerName == "") ou else containerName
            params["AppId"] = appId
            params["CertOperateType"] = certOperateType
            params["HasUnicalPin"] = if (hasUniquePin) "1" else "0"
            params["OldContainerUniqID"] = oldContainerId
            Log.e("------", "apply start")
            client.post(params, "POST")
        }
        // await suspends until the post finishes, so the callback runs on the launching
        // dispatcher, which is Main when the call comes from SoftkeyApi.certApply.
        val pair = result.await()

        Log.e("------", "apply finish, $pair")
        resultCallback(pair.first, pair.second)
    }
}
