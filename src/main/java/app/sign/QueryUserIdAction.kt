/*
 * Defers a CertListHandler.queryUserId call with fixed arguments, so it can run as a no-argument
 * continuation after authorization.
 */
package app.sign

import java.util.ArrayList
import java.util.HashMap

internal class QueryUserIdAction(
    private val owner: QrCodeActionHandler,
    private val cacheMap: HashMap<String, String>,
    private val idList: ArrayList<Long>,
    private val others: ArrayList<Long>
) : () -> Unit {
    override fun invoke() {
        CertListHandler.queryUserId(owner, cacheMap, idList, others)
    }
}
