package app.sign

import android.content.Context
import app.account.AccountSession
import app.account.ServerUrls
import org.json.JSONArray

/**
 * After a login, tells whether this account's certificates come from its download list (the login page keeps the
 * answer as AccountSession.isNewVersionAccount): the platform lists certificates waiting for it.
 * Otherwise, or when the platform cannot be asked, certificates are requested for a bound project.
 */
fun checkAppInfo(ctx: Context, onResult: (Boolean) -> Unit) =
    HttpClient.post("${ServerUrls.WaitingDownloadCertListUrl}?nodeId=${AccountSession.nodeId}", tokenParams(ctx, "AppId" to "0"), "待下载证书列表") {
        onResult(it.first == 200 && JSONArray(it.second).length() > 0)
    }
