package softkey2

import android.util.Base64
import app.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 验签: POST /verifySign {signature[, cert][, oriData]} (Base64); without oriData the signature is a p7 that carries both. */
internal object VerifySignCoroutine {
    suspend fun invoke(callback: (Int, String) -> Unit, api: SoftkeyApi, signature: ByteArray, cert: String?, oriData: ByteArray?) {
        val params = hashMapOf("ProjectId" to api.projectId, "ProjectKey" to api.projectKey,
            "signature" to Base64.encodeToString(signature, Base64.NO_WRAP))
        cert?.let { params["cert"] = it }
        oriData?.let { params["oriData"] = Base64.encodeToString(it, Base64.NO_WRAP) }
        val result = withContext(Dispatchers.IO) { HttpClient(api.plainHttpUrl + "/verifySign").post(params, "POST") }
        callback(result.first, result.second)
    }
}
