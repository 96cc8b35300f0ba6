package app.sign

import android.app.Dialog
import android.util.Log
import org.json.JSONObject
import app.sign.showFragmentToast as showOf
import softkey2.SoftkeyApi
import app.sign.CryptoUtils.base64Decode
import app.sign.TextLogUtil.info as saveLog

class Sm2DecryptCallback(
    private val self: QrCodeActionHandler,
    private val dia: Dialog,
    private val instance: SoftkeyApi
) : (Int, String) -> Unit {
    /**
     * 解密结果
     */
    override fun invoke(responseCode: Int, msg: String) {
        val loggerTag = self.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "sm2解密结果：$responseCode---------$msg")
        }
        saveLog("sm2解密结果：$responseCode---------$msg")
        if (dia.isShowing) dia.dismiss()
        if (responseCode != 200) {
            showOf(self.fragment, msg)
        } else {
            try {
                val oriData = JSONObject(msg).getString("oriData")
                if (self.symKey.isNotEmpty()) {
                    if (!dia.isShowing) dia.show()
                    instance.sm4Encrypt(
                        oriData.base64Decode(),
                        self.symKey.base64Decode(),
                        Sm4ResultHandler(dia, self, oriData)
                    )
                } else
                    QrCodeActionHandler.sendDecryptResult(dia, self, oriData, false)
            } catch (e: Exception) {
                showOf(self.fragment, e.message!!)
            }
        }
    }
}
