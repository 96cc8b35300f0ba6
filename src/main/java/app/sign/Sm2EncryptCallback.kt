/*
 * Handles the SM2 encryption result. On status 200 it passes the JSON reply's encData to
 * owner.submitWithEncryptCert; any other code is reported through owner.showMessage.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import org.json.JSONObject

class Sm2EncryptCallback(private val owner: QrCodeActionHandler, private val dialog: Dialog) :
    (Int, String) -> Unit {
    /**
     * 加密结果
     */
    override fun invoke(errCode: Int, msg: String) {
        val loggerTag = owner.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "sm2加密结果：$errCode---------$msg")
        }
        TextLogUtil.info("sm2加密结果：$errCode---------$msg")
        if (dialog.isShowing) dialog.dismiss()
        when (errCode) {
            200 -> {
                val encData = JSONObject(msg).getString("encData")//加密数据
                owner.submitWithEncryptCert(encData, dialog, owner.fragment)
            }
            else -> {
                // Code and message are joined with no separator, so 500 and "x" give "...500x".
                owner.showMessage("加密失败，失败原因：$errCode$msg", owner.fragment)
            }
        }
    }
}
