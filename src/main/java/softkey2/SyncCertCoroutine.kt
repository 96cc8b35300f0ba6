package softkey2

import app.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 同步证书: POST /downSyncCert {ContainerUniqID}, the platform's certificates of that container into the local store. */
internal object SyncCertCoroutine {
    suspend fun invoke(callback: (Int, String) -> Unit, api: SoftkeyApi, containerUniqId: Long) {
        val params = hashMapOf("ProjectId" to api.projectId, "ProjectKey" to api.projectKey, "ContainerUniqID" to containerUniqId.toString())
        val result = withContext(Dispatchers.IO) { HttpClient(api.plainHttpUrl + "/downSyncCert").post(params, "POST") }
        callback(result.first, result.second)
    }
}
