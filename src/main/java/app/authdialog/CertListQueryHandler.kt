/*
 * Takes a JSON list of certificate summaries and stops with a warning when the session's signing
 * certificate already authorizes the target user; otherwise it posts a lookup to get that user's
 * account id. The object is used as a function of the JSON text. It writes destUserName into the
 * shared params map just before the post, so the map reaches the lookup with that entry. On status
 * 200 the accountId from the response goes to a PIN dialog whose callback, AuthorizationFlow,
 * carries on. Statuses 815 and 813 and any other status each show a toast, and parsing failures
 * are reported and logged by the outer catch.
 */
package app.authdialog

import app.account.AccountSession
import app.account.CertInfo
import app.account.clearLoginInfo
import app.sign.HttpClient
import app.sign.LogCoroutine
import app.sign.createLoadingDialog
import app.sign.showFragmentAlert
import app.sign.showFragmentToastWithDefaults
import app.sign.showMultiInputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/**
 * The params map is held by reference, so its entries are shared with the caller and with
 * AuthConfirmHandler.
 */
class CertListQueryHandler(private val destUserName: String,
    private val adapter: CertListAdapter,
    private val params: HashMap<String, String>,
    private val lookupUrl: String, private val dialog: QMUIDialog)
    : (String) -> Unit {

    override fun invoke(certListJson: String) {
        try {
            val obj = JSONObject(certListJson)

            // Query the object corresponding key "summaryList" first; if not, then use "authorizedSlice"
            val objKey = when {
                obj.has("summaryList") -> "summaryList"
                obj.has("authorizedSlice") -> "authorizedSlice"
                else -> ""
            }

            // With neither key present the empty key throws here, so the outer catch shows the
            // parse-error toast.
            when (objKey) {
                "" -> throw Exception("objKey is empty")
                else -> {
                    val summaryList = obj.getJSONArray(objKey)
                    val len = summaryList.length()
                    // Each cert summary info.
                    for (i in 0 until len) {
                        val certInfo = CertInfo().apply { fromJson(summaryList.getJSONObject(i)) }

                        // Both the subject user and the session's signCertSn must match. The first
                        // match returns, so later entries go unparsed and no lookup is sent; for
                        // example, a match at entry 2 of 5 skips entries 3 to 5.
                        if (destUserName == certInfo.subjectUserName &&
                            certInfo.signCertSn == AccountSession.accountInfo.signCertSn
                        ) {
                            adapter.fragment.showFragmentAlert(
                                title = "提示",
                                msg = "该证书已经授权过用户$destUserName,尚未过期,请先取消原来的授权",
                                btnLeft = "返回",
                                btnRight = "取消原授权",
                                btnAction = AuthConfirmHandler(certInfo, adapter, params)
                            )
                            return
                        }
                    }
                    // Written only after the loop finds no match; put replaces any earlier
                    // destUserName value.
                    params["destUserName"] = destUserName

                    val loadingDialog = createLoadingDialog(adapter.fragment.requireContext())
                    HttpClient.post(
                        url = lookupUrl,
                        map = params,
                        logTag = "查询用户id",
                        dialog = loadingDialog,
                        callback = {
                            when (it.first) {
                                200 -> {
                                    try {
                                        val respJson = JSONObject(it.second)
                                        // getLong throws when accountId is absent or not numeric;
                                        // the inner catch then toasts the exception text and the
                                        // outer dialog stays open.
                                        val destAcctId = respJson.getLong("accountId")
                                        // The outer dialog is dismissed only after the id parses,
                                        // just before the PIN dialog opens.
                                        dialog.dismiss()

                                        // Do authorization.
                                        showMultiInputDialog(
                                            context = adapter.fragment.requireContext(),
                                            title = "输入数字证书PIN码",
                                            hints = arrayOf("当前数字证书PIN码", "设置授权证书PIN码", "重新输入设置的授权证书PIN码"),
                                            // Forward data to next stage.
                                            callback = AuthorizationFlow(adapter, destAcctId)
                                        )

                                    } catch (e: Exception) {
                                        adapter.fragment.showFragmentToastWithDefaults(e.toString(), 3)
                                    }
                                }

                                815 ->
                                    adapter.fragment.showFragmentToastWithDefaults("用户名不正确")
                                813 ->
                                    adapter.fragment.showFragmentToastWithDefaults("登录已经过期，请重新登录") {
                                        // Runs inside the lambda given to the 813 toast, together
                                        // with the FragmentContextTask call on the fragment.
                                        clearLoginInfo()
                                        FragmentContextTask.execute(adapter.fragment, "fg.requireContext()")
                                    }

                                else -> adapter.fragment.showFragmentToastWithDefaults(it.second, 3)
                            }
                        }
                    )
                }
            }
        } catch (e: Exception) {
            e.stackTrace
            adapter.fragment.showFragmentToastWithDefaults("解析结果出错")
            // Logging runs on an IO coroutine, so the toast above does not wait on it.
            GlobalScope.launch(Dispatchers.IO, block = LogCoroutine(e.message))
        }
    }
}
