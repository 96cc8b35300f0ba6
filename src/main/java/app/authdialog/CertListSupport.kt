package app.authdialog

import android.widget.BaseAdapter
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.account.AccountSession
import app.account.CertInfo
import app.account.saveLoginCache
import app.sign.createLoadingDialog
import app.sign.showFragmentToast
import app.sign.showMultiInputDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import softkey2.SoftkeyApi
import ui.AkaiListView

/** A reloaded page of certificates into the list the adapter shows: [mode] 0 replaces it, 1 appends; null keeps it. */
class CertListUpdate(
    private val newList: ArrayList<CertInfo>?,
    private val adapterList: ArrayList<CertInfo>,
    private val mode: Int
) : (AkaiListView) -> Unit {
    override fun invoke(listView: AkaiListView) {
        if (newList == null) return
        if (mode == 0) adapterList.clear()
        adapterList.addAll(newList)
        (listView.adapter as BaseAdapter).notifyDataSetChanged()
    }
}

/** The text of a failed softkey or platform answer. */
object ErrorMessages {
    fun describe(code: Int, msg: String): String = "$code:$msg"

    fun messageFor(code: Int, msg: String): String = describe(code, msg)
}

object ResultText {
    fun format(prefix: String, code: Int, msg: String): String = "$prefix$code$msg"
}

/** Saves the login cache from the fragment's context (the name is the context's, for the log). */
object FragmentContextTask {
    fun execute(fg: Fragment, name: String) = saveLoginCache(fg.requireContext())
}

/** Asks for the PINs of [hints]; on 确定 [onPins] gets them once none is empty, the dialog still open. */
fun Fragment.askPins(title: String, hints: Array<String>, onPins: (List<String>, QMUIDialog) -> Unit) =
    showMultiInputDialog(requireContext(), title, hints) { fields, dialog, which ->
        val pins = fields.map { it.text.toString() }
        if (which == 1 && pins.any { it.isEmpty() }) showFragmentToast("证书PIN码不能为空")
        else if (which == 1) onPins(pins, dialog)
    }

/** Confirming the alert about an authorization the user already holds cancels it ([cert].newOneToOneId). */
class AuthConfirmHandler(
    private val cert: CertInfo,
    private val adapter: CertListAdapter,
    private val params: HashMap<String, String>
) : (QMUIDialog, Int) -> Unit {
    override fun invoke(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
        if (which == 1) {
            app.sign.AuthorizationUtils.authorizeOneToOneIds(arrayListOf(cert.newOneToOneId), adapter.fragment, params, false) {
                adapter.fragment.showFragmentToast("原授权已经成功取消", 2)
            }
        }
    }
}

/**
 * The PINs for authorizing the account's certificate to [destAccountId]: the current PIN, and the PIN the
 * authorized user gets (twice). The authorization runs until the certificate's end.
 */
class AuthorizationFlow(private val adapter: CertListAdapter, private val destAccountId: Long) : (List<EditText>, QMUIDialog, Int) -> Unit {
    override fun invoke(fields: List<EditText>, dialog: QMUIDialog, which: Int) {
        if (which != 1) return
        val (pin, newPin, again) = fields.map { it.text.toString() }
        val fragment = adapter.fragment
        when {
            pin.isEmpty() || newPin.isEmpty() -> fragment.showFragmentToast("证书PIN码不能为空")
            newPin != again -> fragment.showFragmentToast("两次输入的授权证书PIN码不一致")
            else -> {
                dialog.dismiss()
                val loading = createLoadingDialog(fragment.requireContext())
                loading.show()
                SoftkeyApi("YOUR_SOFTKEY_APP_KEY", fragment.requireContext(), fragment.requireContext().packageName)
                    .changePin(pin, destAccountId.toString(), newPin, AccountSession.accountInfo.notAfter) { code, msg ->
                        loading.dismiss()
                        if (code == 200) fragment.showFragmentToast("授权成功", 2) else fragment.showFragmentToast(ErrorMessages.describe(code, msg), 3)
                    }
            }
        }
    }
}
