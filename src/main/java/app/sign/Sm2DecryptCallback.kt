/*
 * Handles the SM2 decryption result. It logs the result and closes the dialog. On status 200 it
 * takes oriData from the JSON reply. If the owner's symKey is set, oriData goes with that key to
 * softkeyApi.sm4Encrypt; otherwise it goes straight to QrCodeActionHandler.sendDecryptResult. Any
 * status other than 200 shows msg as a toast.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import org.json.JSONObject
import softkey2.SoftkeyApi
import app.sign.CryptoUtils.base64Decode

class Sm2DecryptCallback(
    private val owner: QrCodeActionHandler,
    private val dialog: Dialog,
    private val softkeyApi: SoftkeyApi
) : (Int, String) -> Unit {
    /**
     * 解密结果
     */
    override fun invoke(responseCode: Int, msg: String) {
        val loggerTag = owner.loggerTag
        // Logcat output depends on the tag's loggable level, while TextLogUtil records every
        // result.
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "sm2解密结果：$responseCode---------$msg")
        }
        TextLogUtil.info("sm2解密结果：$responseCode---------$msg")
        if (dialog.isShowing) dialog.dismiss()
        if (responseCode != 200) {
            showFragmentToast(owner.fragment, msg)
        } else {
            try {
                val oriData = JSONObject(msg).getString("oriData")
                if (owner.symKey.isNotEmpty()) {
                    // The dialog was dismissed above, so it is shown again while the SM4 call
                    // runs, and Sm4ResultHandler receives oriData along with that result.
                    if (!dialog.isShowing) dialog.show()
                    softkeyApi.sm4Encrypt(
                        oriData.base64Decode(),
                        owner.symKey.base64Decode(),
                        Sm4ResultHandler(dialog, owner, oriData)
                    )
                } else
                    QrCodeActionHandler.sendDecryptResult(dialog, owner, oriData, false)
            } catch (e: Exception) {
                showFragmentToast(owner.fragment, e.message!!)
            }
        }
    }
}
