/*
 * Handles the reply to an SM4 request. It closes the dialog if it is still open, then on code 200
 * forwards the JSON field encData as encrypted; otherwise it forwards oriData as unencrypted.
 */
package app.sign

import android.app.Dialog
import org.jetbrains.anko.info
import org.json.JSONObject

class Sm4ResultHandler(
    private val dialog: Dialog,
    private val owner: QrCodeActionHandler,
    private val oriData: String,
) : Function2<Int, String, Unit> {
    override fun invoke(code: Int, msg: String) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (code == 200) {
            try {
                // A reply that is not JSON or lacks encData shows the exception message as a toast
                // and sends nothing.
                val encData = JSONObject(msg).getString("encData")
                QrCodeActionHandler.sendDecryptResult(dialog, owner, encData, true)
            } catch (e: Exception) {
                showFragmentToast(owner.fragment, e.message!!)
            }
        } else {
            owner.info("sm4加密失败")
            TextLogUtil.info("sm4加密失败")
            QrCodeActionHandler.sendDecryptResult(dialog, owner, oriData, false)
        }
    }
}
