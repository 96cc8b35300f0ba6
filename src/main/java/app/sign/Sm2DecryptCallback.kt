package app.sign

import android.app.Dialog
import android.util.Log
import org.json.JSONObject
import softkey2.SoftkeyApi
import app.sign.CryptoUtils.base64Decode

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
        TextLogUtil.info("sm2解密结果：$responseCode---------$msg")
        if (dia.isShowing) dia.dismiss()
        if (responseCode != 200) {
            showFragmentToast(self.fragment, msg)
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
                showFragmentToast(self.fragment, e.message!!)
            }
        }
    }
}
