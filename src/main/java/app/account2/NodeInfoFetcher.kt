package app.account2

import android.content.DialogInterface
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.CertListResponseHandler
import app.sign.CheckedItemClickListener
import app.sign.HttpClient
import app.sign.showFragmentToast
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/**
 * The account-source picker of the login page: fetches the platform's node list and shows it; the
 * node picked is the one the login goes to (LoginFragment keeps it after the login).
 */
class NodeInfoFetcher(private val fragment: LoginFragment) : () -> Unit {
    override fun invoke() {
        val url = "${ServerUrls.ApiBaseUrl}/common/selectNodeList/${ClientFlags.getClientType()}"
        HttpClient.post(url, HashMap(), "获取账户来源", callback = CertListResponseHandler({ error, nodes, names ->
            if (error != null) {
                fragment.showFragmentToast(error.second, 3)
            } else {
                val items = names.toTypedArray()
                QMUIDialog.MenuDialogBuilder(fragment.requireContext()).addItems(items, CheckedItemClickListener({ _: Array<String>, dialog: DialogInterface, i: Int ->
                    dialog.dismiss()
                    fragment.pendingNodeId = nodes[i].nodeId
                    fragment.pendingNodeName = nodes[i].nodeName
                    AccountSession.nodeId = nodes[i].nodeId
                    AccountSession.nodeName = nodes[i].nodeName
                    fragment.selectAccountSource.setText(nodes[i].nodeName)
                    fragment.selectAccountSource.updateFocusState(false)
                }, items)).create().show()
            }
        }, ArrayList(), ArrayList()))
    }
}
