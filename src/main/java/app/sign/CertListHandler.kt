/*
 * Picks out, from a certificate-list JSON reply, the entries that belong to the logged-in
 * account's signing certificate for the host's service. If there are any, it asks the user about
 * the existing authorization; otherwise it goes straight to the account-id lookup. paramsMap,
 * idList and others are shared mutable containers passed unchanged down the chain of handlers, so
 * additions made here reach the later handlers.
 */
package app.sign

import app.account.AccountSession
import app.account.CertInfo
import app.account.ServerUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CertListHandler(
    val host: QrCodeActionHandler,
    val others: ArrayList<Long>,
    val paramsMap: HashMap<String, String>,
    val idList: ArrayList<Long>
) : Function1<String, Unit> {
    companion object {
        /**
         * Posts paramsMap, with destUserName set to the host's service id, to the account-id URL
         * behind a loading dialog. The returned id opens a one-field PIN dialog whose confirm
         * action carries CertExpiryHandler as the next step.
         */
        fun queryUserId(
            host: QrCodeActionHandler,
            paramsMap: HashMap<String, String>,
            idList: ArrayList<Long>,
            others: ArrayList<Long>
        ) {
            val destUserName = host.serviceId
            val fragment = host.fragment
            val query = object : Function1<Long, Unit> {
                override fun invoke(accountId: Long) {
                    val confirm = CertExpiryHandler(host, paramsMap, idList, others)
                    showMultiInputDialog(
                        context = fragment.requireContext(),
                        title = "请输入数字证书PIN码",
                        hints = arrayOf("当前数字证书PIN码"),
                        callback = ValidityPeriodAction(
                            fragment = fragment, accountId = accountId, onConfirm = confirm
                        )
                    )
                }
            }
            // This writes into the shared map, so the entry stays for every later request that
            // reuses paramsMap.
            paramsMap["destUserName"] = destUserName
            HttpClient.post(
                map = paramsMap,
                logTag = "查询用户id",
                dialog = createLoadingDialog(fragment.requireContext()),
                callback = AccountIdResponseHandler(fragment = fragment, onAccountId = query),
                url = ServerUrls.selectAccountIdUrl
            )
        }
    }
    override fun invoke(certListJson: String) {
        var listKey=certListJson
        try {
            val oriCertList = JSONObject(certListJson)

            // 查询证书列表
            listKey = if(oriCertList.has("summaryList"))
                "summaryList"
            else if(oriCertList.has("authorizedSlice"))
                "authorizedSlice"
            else
                ""
            // A reply with neither summaryList nor authorizedSlice throws here and lands in the
            // catch below, which shows the parse-error toast.
            if(listKey == "")
                throw Exception("objKey is empty")
            val disableCerts = oriCertList.getJSONArray(listKey)
            val length = disableCerts.length()
            for (idx in 0 until length) {
                val certObject = disableCerts.getJSONObject(idx)
                val certInfo = CertInfo()
                certInfo.fromJson(certObject)
                // Both checks must hold: the subject must be this service, and the sign
                // certificate serial must equal the logged-in account's. The same subject under a
                // different serial is ignored.
                if (host.serviceId == certInfo.subjectUserName && certInfo.signCertSn == AccountSession.accountInfo.signCertSn) {
                    // others is never cleared in this class, so running this handler twice appends
                    // the same matches again.
                    others.add(certInfo.newOneToOneId)
                }
            }
            if(others.size > 0){

                host.fragment.showFragmentAlert(title = "提示", msg = "该证书的云签功能授权尚未过期，是否取消原来的授权，并重新授权？",
                    btnLeft = "直接授权", btnRight = "取消原授权并重新授权",
                    btnAction = ConfirmDialogHandler(
                        others,
                        host,
                        paramsMap,
                        idList
                    )
                )
            }else{
                queryUserId(host, paramsMap, idList, others)
            }
        } catch (e: Exception) {
            e.stackTrace
            host.fragment.showFragmentToast("解析结果出错")
            GlobalScope.launch(Dispatchers.IO) {
                TextLogUtil.info(e.message)
            }
        }
    }
}
