/*
 * When invoked with an expiry and a new PIN, fetches the certificate list and appends to
 * matchedIds the id of every entry whose subject equals the owner's service id and whose signing
 * serial equals the session account's. It then uploads one cloud authorization for a matched id
 * missing from existingIds. Both lists belong to the caller and are never cleared here, so
 * matchedIds keeps growing across invocations. Any parsing error ends in a toast instead of an
 * upload.
 */
package app.sign

import app.account.AccountSession
import app.account.CertInfo
import org.json.JSONObject

class CertExpiryHandler(
    private val owner: QrCodeActionHandler,
    private val headers: HashMap<String, String>,
    private val matchedIds: ArrayList<Long>,
    private val existingIds: ArrayList<Long>,
) : (String, String) -> Unit {

    override fun invoke(notAfter: String, newPin: String) {
        AuthorizationUtils.fetchCertList(owner.fragment, headers) { newCertList ->
            try {
                val root = JSONObject(newCertList)
                // If both keys are present, summaryList wins; if neither is, objKey stays empty.
                val objKey = when {
                    root.has("summaryList") -> "summaryList"
                    root.has("authorizedSlice") -> "authorizedSlice"
                    else -> ""
                }
                // Throwing here sends a response with no known list key to the catch block, which
                // shows the parse-error toast.
                if (objKey == "") throw Exception("objKey is empty")

                val entityList = root.getJSONArray(objKey)
                //获取服务列表里的所有证书id
                for (i in entityList.length() - 1 downTo 0) {
                    // The loop runs from the last entry down, so matches are appended in reverse
                    // list order.
                    val jsonObj = entityList.getJSONObject(i)
                    // 通过判断证书的序列号来过滤
                    val certInfo = CertInfo().apply { fromJson(jsonObj) }
                    if (owner.serviceId == certInfo.subjectUserName) {
                        if (certInfo.signCertSn == AccountSession.accountInfo.signCertSn) {
                            matchedIds.add(certInfo.newOneToOneId)
                        }
                    }
                }
                var uploaded = false
                // Scanning from the end picks the most recently added id not yet in existingIds,
                // e.g. matchedIds [5, 7, 9] with existingIds [9] uploads 7; break limits it to one
                // upload.
                for (i in matchedIds.size - 1 downTo 0) {
                    if (!existingIds.contains(matchedIds[i])) {
                        AuthorizationUtils.uploadCloudAuthorization(
                            owner.qrId,
                            matchedIds[i],
                            newPin,
                            notAfter,
                            owner.callbackUrl,
                            owner.fragment,
                            headers
                        )
                        uploaded = true
                        break
                    }
                }
                // Reached when nothing matched or every matched id already exists.
                if (!uploaded) showFragmentToastWithDefaults(owner.fragment, "云签授权失败!")
            } catch (e: Exception) {
                e.stackTrace
                showFragmentToastWithDefaults(owner.fragment, "解析结果出错")
                TextLogUtil.info(e.message)
            }
        }
    }
}
