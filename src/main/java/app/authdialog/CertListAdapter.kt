/*
 * Renders each certificate of one tab as a plain text row and, on a row tap, opens a bottom sheet
 * of that tab's actions. Renewal, extension and cancellation act on the tapped row directly. PIN
 * change, sign test and authorization first go through onRow. onRow makes the row's container the
 * softkey default and its certificate AccountSession.accountInfo, so these actions work on the
 * session's certificate. Results go to callback classes that get this adapter (and often a loading
 * dialog), letting them reach the fragment and the list.
 */
package app.authdialog

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.account.AccountSession
import app.account.CertInfo
import app.account.ServerUrls
import app.account.saveLoginCache
import app.sign.AuthorizationUtils
import app.sign.buildConfirmDialog
import app.sign.createLoadingDialog
import app.sign.tokenParams
import app.sign.queryDownloadList
import app.sign.queryPendingCerts
import app.sign.showFragmentToast
import app.ui.BaseFragment
import app.ui2.AkaiSwipeRefreshListView
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.json.JSONObject
import softkey2.ModifyPin
import softkey2.SoftkeyApi
import softkey2.setDefaultCertCoroutine
import org.jetbrains.anko.AnkoLogger

/**
 * The rows of one tab of the certificate list ([category]: 0 own, 1 authorized to others, 2 authorized to
 * this account). Tapping a row offers its actions: own certificates renew (download), extend, change PIN,
 * sign test and authorize to a user; authorizations to others can be cancelled.
 */
class CertListAdapter(
    val fragment: BaseFragment,
    val swipeRefreshList: AkaiSwipeRefreshListView,
    val certList: ArrayList<CertInfo>,
    val category: Int
) : BaseAdapter(), AnkoLogger {
    // a row tap through the list's item click: a clickable row would take the touch the list's pull-up paging reads
    init {
        swipeRefreshList.listView.setOnItemClickListener { _, _, position, _ -> showActions(position) }
    }

    /**
     * The count reads certList live, so whoever changes that list must call notifyDataSetChanged
     * afterwards.
     */
    override fun getCount(): Int = certList.size

    override fun getItem(position: Int): Any = certList[position]

    /**
     * Ids are just positions, so they are not stable across a reload of the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused only when it is a TextView; otherwise a new 16dp-padded one is
        // built through Anko.
        val view = convertView as? TextView ?: AnkoContext.create(fragment.requireContext()).textView {
            padding = dip(16)
            textSize = 14f
            textColorResource = R.color.color_333333
        }
        val cert = certList[position]
        // Every row has these four lines; tabs 1 and 2 add a fifth naming the other party and the
        // authorization's end, so a tab-0 row shows four lines and the others five.
        val lines = arrayListOf("${cert.certCn} ${cert.certOu}", "项目: ${cert.applicationId}", "序列号: ${cert.signCertSn}", "有效期至: ${cert.notAfter}")
        if (category == 1) lines.add("授权给: ${cert.subjectUserName}  截止: ${cert.authorizationNotAfter}")
        if (category == 2) lines.add("授权人: ${cert.issuerUserName}  截止: ${cert.authorizationNotAfter}")
        view.text = lines.joinToString("\n")
        return view
    }

    /**
     * The list is rebuilt on each tap, and its order is the order of the sheet's items. Tab 2, or
     * any other category, gets no actions.
     */
    private fun actions(position: Int): List<Pair<String, () -> Unit>> = when (category) {
        0 -> listOf("更新证书" to { renew(position) }, "证书延期" to { extend(position) }, "修改证书PIN码" to { onRow(position) { changePin() } },
            "签名测试" to { onRow(position) { signTest() } }, "授权给其他用户" to { onRow(position) { authorize() } })
        1 -> listOf("取消授权" to { cancelAuthorization(position) })
        else -> emptyList()
    }

    private fun showActions(position: Int) {
        val actions = actions(position)
        // With no actions, no sheet is shown at all.
        if (actions.isEmpty()) return
        QMUIBottomSheet.BottomListSheetBuilder(fragment.requireContext()).apply {
            actions.forEach { addItem(it.first) }
            setOnSheetItemClickListener { sheet, _, index, _ ->
                sheet.dismiss()
                // The sheet's item index picks the matching lambda; the sheet is dismissed first,
                // so the action's own dialogs open with it gone.
                actions[index].second()
            }
        }.build().show()
    }

    /** Makes the row's container the softkey's default and its certificate the session's, then runs [action] on it. */
    private fun onRow(position: Int, action: () -> Unit) {
        // The request body is {"ContainerUniqID": "<id>"}, with the id turned into a string.
        val json = JSONObject().put("ContainerUniqID", certList[position].containerUniqId.toString()).toString()
        GlobalScope.launch(Dispatchers.Main) {
            // On any code but 200 the "code:msg" text is toasted, and neither the session nor the
            // cache changes. On 200 the session is set and the cache saved before action runs, so
            // the action sees the row's certificate.
            setDefaultCertCoroutine({ code, msg ->
                if (code != 200) return@setDefaultCertCoroutine fragment.showFragmentToast(ErrorMessages.describe(code, msg), 3)
                AccountSession.accountInfo = certList[position]
                saveLoginCache(fragment.requireContext())
                action()
            }, softkey(), json)
        }
    }

    /**
     * Each call builds a new SoftkeyApi for the fragment's context and package.
     */
    private fun softkey() = SoftkeyApi("YOUR_SOFTKEY_APP_KEY", fragment.requireContext(), fragment.requireContext().packageName)

    /**
     * The dialog is already showing when returned; the handler it is passed to must dismiss it.
     */
    private fun loading() = createLoadingDialog(fragment.requireContext()).apply { show() }

    /** The renewed certificate waiting in the row's project is downloaded into its container. */
    private fun renew(position: Int) = fragment.askPins("输入证书PIN码", arrayOf("请输入证书PIN码")) { pins, dialog ->
        dialog.dismiss()
        // Only the first download-list entry reaches DownloadCertCallback, together with the row
        // and the entered PIN.
        queryDownloadList(fragment.requireContext(), certList[position].applicationId, callback = DownloadCertCallback(this, position, pins[0]))
    }

    /**
     * A loading dialog is shown before the request and handed to ExtendDialogHandler to close.
     */
    private fun extend(position: Int) = queryPendingCerts(fragment.requireContext(), "1", certList[position].containerId,
        certList[position].signCertSn, ExtendDialogHandler(loading(), this, position))

    private fun changePin() = fragment.askPins("修改证书PIN码", arrayOf("当前证书PIN码", "新证书PIN码", "重新输入新证书PIN码")) { pins, dialog ->
        if (pins[1] != pins[2]) return@askPins fragment.showFragmentToast("两次输入的证书PIN码不一致")
        dialog.dismiss()
        val handler = ChangePinResultHandler(loading(), this)
        val api = softkey()
        GlobalScope.launch(Dispatchers.Main) { ModifyPin(handler, api, pins[0], pins[1]).invoke(this) }
    }

    /** Signs a test text (p7 with the data), then SignResultCallback verifies the signature. */
    private fun signTest() = fragment.askPins("签名测试", arrayOf("请输入证书PIN码")) { pins, dialog ->
        dialog.dismiss()
        val api = softkey()
        api.signData(pins[0], true, "签名测试 ${AccountSession.userName}".toByteArray(), SignResultCallback(loading(), this, api))
    }

    /** The account's certificate is authorized to the user named in the dialog (CertListQueryHandler goes on). */
    private fun authorize() = buildConfirmDialog(fragment.requireContext(), "授权给其他用户", "请输入被授权的用户名") { edit, dialog, which ->
        val destUserName = edit.text.toString()
        // Only which == 1 (confirm) goes on; an empty name toasts and leaves the dialog open.
        if (which != 1) dialog.dismiss()
        else if (destUserName.isEmpty()) fragment.showFragmentToast("用户名不能为空")
        else {
            val params = tokenParams(fragment.requireContext())
            // The dialog goes to CertListQueryHandler, which is left to close it.
            AuthorizationUtils.fetchCertList(fragment, params, CertListQueryHandler(destUserName, this, params, ServerUrls.selectAccountIdUrl, dialog))
        }
    }.show()

    private fun cancelAuthorization(position: Int) =
        AuthorizationUtils.authorizeOneToOneIds(arrayListOf(certList[position].newOneToOneId), fragment, tokenParams(fragment.requireContext()), false) {
            // After the cancellation, the list's pull-down reload runs if one is set; when
            // swipeDownTodo is null nothing refreshes.
            swipeRefreshList.swipeDownTodo?.invoke()
        }
}
