/*
 * Receives the outcome of an encryption step as a (code, message) function. It first closes the
 * dialog if it is open. On a non-200 code it logs the failure and shows the code and message
 * through the owner. On 200 it forwards the encrypted data to the owner.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class EncryptCallback(
    private val dialog: Dialog,
    private val owner: QrCodeActionHandler,
) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (code != 200) {
            with(this.owner) {
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "sm4加密失败")
                }
                GlobalScope.launch(
                    Dispatchers.IO,
                ) { LogCoroutine("sm4加密失败") }

                this.showMessage("通讯加密失败，失败原因：" + code + msg, this.fragment)
            }
        } else {
            // A 200 message must be JSON with a string encData field, or getString throws here.
            val encData = JSONObject(msg).getString("encData");
            this.owner.submitWithEncryptCert(
                encData, this.dialog, this.owner.fragment
            )
        }
    }
}
