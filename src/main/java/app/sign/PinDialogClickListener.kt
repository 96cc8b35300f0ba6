/*
 * Handles the PIN dialog's buttons: index 0 only closes it, and index 1 closes it and, for a
 * non-empty PIN, starts signing. Signing shows a loading dialog and builds a SoftkeyApi keyed by
 * the Base64 SHA-256 of the app's package name. It then signs the owner's message bytes with the
 * PIN and the detached flag. TaskSignResultHandler receives the result together with the loading
 * dialog and the API instance.
 */
package app.sign

import android.widget.EditText
import app.util.Digests
import app.util.LoadingDialogs
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import softkey2.SoftkeyApi

class PinDialogClickListener(private val owner: QrCodeActionHandler, private val detached: Boolean) :
    (List<EditText>, QMUIDialog, Int) -> Unit {

    override fun invoke(editTextList: List<EditText>, qmuiDialog: QMUIDialog, index: Int) {
        // The PIN is read before either branch dismisses the dialog, and only field 0 is used.
        val pin = editTextList[0].text.toString()
        when (index) {
            0 -> {
                qmuiDialog.dismiss()
            }
            1 -> {
                qmuiDialog.dismiss()
                // An empty PIN only shows a toast; since the dialog is already closed, the user
                // must reopen it to retry.
                if (pin.isEmpty()) {
                    showFragmentToastWithDefaults(owner.fragment, "请输入证书PIN码")
                } else {
                    val waitDialog = LoadingDialogs.create(owner.fragment.requireContext(), "请稍后", false)
                    // The guard keeps show() from being called on a dialog that is already
                    // visible.
                    if (!waitDialog.isShowing) {
                        waitDialog.show()
                    }
                    /**
                     * 第一个参数是该（调用）软证书SDK的Android App包名对应在密信“软证书SDK管理”列表中的唯一标识值
                     * 第二个参数是Context实例
                     * 第三个参数是包名的SHA256值转BASE64值，即软证书SDK的Android App包名的SHA256值转BASE64值
                     */
                    val packageName = owner.fragment.requireContext().packageName
                    // The package name is hashed and encoded at each click rather than stored.
                    val code = Digests.sha256Base64(packageName)
                    val softkeyApi =
                        SoftkeyApi(
                            "YOUR_SOFTKEY_APP_ID",
                            owner.fragment.requireContext(),
                            code
                        )
                    //给业务服务器的二维码做签名，并提交到业务服务器进行验证和处理
                    softkeyApi.signData(
                        pin,
                        detached,
                        owner.message.toByteArray(),
                        TaskSignResultHandler(owner, waitDialog, softkeyApi)
                    )
                }
            }
        }
    }
}
