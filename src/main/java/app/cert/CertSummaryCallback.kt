/*
 * Handles the certificate summary reply. On a 200 status it parses the first summaryList entry
 * into a CertInfo and asks SoftkeyApi to sync that container, with CertSyncCallback handling the
 * result. Non-200 replies and empty lists end here without any message.
 */
package app.cert

import app.account.CertInfo
import app.sign.WriteLogTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import softkey2.SoftkeyApi

class CertSummaryCallback(private val page: FgHome) : ((Pair<Int, String>) -> Unit) {
    override fun invoke(result: Pair<Int, String>) {
        val (code, body) = result
        if (code == 200) {
            try {
                val array = JSONObject(body).getJSONArray("summaryList")
                // Only index 0 is read, so any further summaries are ignored.
                if (array.length() >= 1) {
                    val certJsonObj = array.getJSONObject(0)
                    val certInfo = CertInfo()
                    certInfo.fromJson(certJsonObj)
                    val api = SoftkeyApi(
                        "YOUR_SOFTKEY_APP_KEY",
                        page.requireContext(),
                        page.requireContext().packageName
                    )
                    // The sync query names the container by its unique id. CertSyncCallback
                    // stores certInfo only on a 200 reply.
                    api.queryByTime(certInfo.containerUniqId, CertSyncCallback(page, certInfo))
                }
            } catch (e: Exception) {
                // Parse or API errors are printed and written to the log on the IO dispatcher, and
                // nothing is shown to the user.
                e.printStackTrace()
                val message = e.message
                GlobalScope.launch(Dispatchers.IO, block = WriteLogTask(message, null))
            }
        }
    }
}
