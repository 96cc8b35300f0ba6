/*
 * Turns a certificate-list HTTP response into NodeInfo entries and their node names, then reports
 * to the callback with an error pair, or null on success. Both lists belong to the caller and are
 * appended to, never cleared.
 */
package app.sign

import app.account.NodeInfo
import org.json.JSONArray

internal class CertListResponseHandler(
    private val callback: ((Pair<Int, String>?, List<NodeInfo>, List<String>) -> Unit),
    private val items: ArrayList<NodeInfo>,
    private val labels: ArrayList<String>
) : (Pair<Int, String>) -> Unit {
    override fun invoke(response: Pair<Int, String>) {
        // Any status other than 200 is handed back unchanged, with the lists as they were.
        if (response.first != 200) {
            callback(response, items, labels)
        } else {
            try {
                val certArray = JSONArray(response.second)
                val count = certArray.length()
                var index = 0
                while (index < count) {
                    val nodeInfo = NodeInfo()
                    val json = certArray.getJSONObject(index)
                    nodeInfo.fromJson(json)
                    items.add(nodeInfo)
                    labels.add(nodeInfo.nodeName)
                    index++
                }
                callback(null, items, labels)
            } catch (e: Exception) {
                // Entries read before a parse failure stay in the lists, and the failure is
                // reported as code 800 with the exception text.
                callback(Pair(800, e.toString()), items, labels)
            }
        }
    }
}
