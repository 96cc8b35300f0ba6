package app.cert

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountSession
import app.account.CertInfo
import app.account.ServerUrls
import app.authdialog.ErrorMessages
import app.authdialog.askPins
import app.authdialog.PicTextAdapter
import app.sign.HttpClient
import app.sign.createLoadingDialog
import app.sign.notice
import app.sign.tokenParams
import app.sign.queryRealNameInfo
import app.sign.showFragmentToast
import app.sign.showMultiInputDialog
import app.ui.BaseFragment
import app.ui.PageType
import app.ui2.TopPanelView
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.json.JSONObject
import softkey2.SoftkeyApi

/**
 * The home page's first tab: a banner over the menu grid (证书列表, 关于我们, 证书申请, see
 * MenuClickListener), and the steps of a certificate application that the menu's callbacks run.
 */
class CertFragment : BaseFragment() {
    lateinit var banner: TopPanelView
    lateinit var recyclerView: RecyclerView

    override fun getTopBarOptions(): PageType = PageType.FG_FIRST

    override fun createView(): View {
        val view = ContentViewFactory().createView(AnkoContext.create(requireContext(), this))
        recyclerView.adapter = PicTextAdapter(
            listOf(
                Pair(R.mipmap.icon_zhxx_mine, R.string.cert_menu_list),
                Pair(R.mipmap.icon_gywm_mine, R.string.cert_menu_about),
                Pair(R.mipmap.icon_zhsm_mine, R.string.cert_menu_apply)
            ), MenuClickListener(this)
        )
        return view
    }

    /** Opens [fragment] as a page of the activity, over the home page. */
    fun navigateTo(fragment: Fragment) = startFragment(fragment)

    private fun notice(msg: String) = requireContext().notice(msg)

    /** The projects the account is bound to; [onSelected] gets the application_id the user picks. */
    fun queryBoundProjects(onSelected: (String) -> Unit) {
        HttpClient.post(ServerUrls.BindingAppIdUrl, tokenParams(requireContext()), "查询绑定项目", createLoadingDialog(requireContext()),
            callback = ProjectListCallback(this, onSelected))
    }

    /** The account's real-name record as cn (name) and ou (id number); without one the application stops. */
    fun checkRealNameThen(next: (String, String) -> Unit) {
        queryRealNameInfo(requireContext(), createLoadingDialog(requireContext())) { body ->
            try {
                val data = JSONObject(body).getJSONObject("accountSafeData")
                val person = AccountSession.accountType == "1"
                val cn = data.getString(if (person) "person_real_name" else "company_name")
                val ou = data.getString(if (person) "person_id_card_num" else "socia_unified_credit_code")
                if (cn.isEmpty() || ou.isEmpty()) notice("该帐号尚未实名，无法申请证书") else next(cn, ou)
            } catch (e: Exception) {
                showFragmentToast("错误:$body", 3)
            }
        }
    }

    /** Goes on with [next] unless the account's certificate list already holds one of project [appId] for [ou]. */
    fun loadCertList(ou: String, appId: String, next: () -> Unit) {
        val url = "${ServerUrls.userCertListUrl}/1/10001?nodeId=${AccountSession.nodeId}"
        HttpClient.post(url, tokenParams(requireContext()), "证书列表", createLoadingDialog(requireContext())) {
            when (it.first) {
                200 -> try {
                    val list = JSONObject(it.second).getJSONArray("summaryList")
                    val certs = (0 until list.length()).map { i -> CertInfo().fromJson(list.getJSONObject(i)) }
                    if (certs.any { c -> c.applicationId == appId && c.certOu == ou }) notice("该项目已经申请过证书，请在证书列表中查看") else next()
                } catch (e: Exception) {
                    showFragmentToast("解析结果出错")
                }
                813 -> showFragmentToast("登录已经过期，请重新登录", onDismiss = CertRefreshAction(this))
                else -> showFragmentToast(it.second, 3)
            }
        }
    }

    /** Two masked fields for the account's common certificate PIN; PinConfirmAction sets it. */
    fun showSetPinDialog(onSuccess: (String) -> Unit) = showMultiInputDialog(
        requireContext(), "设置帐号通用证书PIN码", arrayOf("请输入证书PIN码", "请再次输入证书PIN码"),
        callback = PinConfirmAction(this, onSuccess)
    )

    /** One masked field for a certificate PIN; [onPin] gets it on confirm. */
    fun showPinInputDialog(onPin: (String) -> Unit) = askPins("输入证书PIN码", arrayOf("请输入证书PIN码")) { pins, dialog ->
        dialog.dismiss()
        onPin(pins[0])
    }

    /** Applies for a certificate of project [appId] for [cn] / [ou], kept in the softkey under [pin]. */
    fun applyForCert(pin: String, cn: String, ou: String, appId: String) {
        val dialog = createLoadingDialog(requireContext())
        dialog.show()
        SoftkeyApi("YOUR_SOFTKEY_APP_KEY", requireContext(), requireContext().packageName)
            .certApply(pin, cn, ou, appId, "1", false, "0", "") { code, msg ->
                dialog.dismiss()
                if (code == 200) notice("证书申请成功") else showFragmentToast(ErrorMessages.describe(code, msg), 3)
            }
    }
}
