/*
 * Turns a successful decryption result into an SM4 encryption request: on code 200 it reads
 * oriData from the JSON in data, Base64-decodes it and page.cryptoParam, and passes both to
 * smClient.sm4Encrypt with an EncryptCallback sharing the same dialog; any other code shows the
 * failure on page.fragment.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import app.sign.CryptoUtils.base64Decode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import softkey2.SoftkeyApi

internal class DecryptResultHandler(
    private val page: QrCodeActionHandler,
    private val dialog: Dialog,
    private val smClient: SoftkeyApi
) : Function2<Int, String, Unit> {

    override fun invoke(code: Int, data: String) {
        val msg = "sm2解密结果：$code---------$data"
        val logger = page.loggerTag
        if (Log.isLoggable(logger, Log.INFO)) {
            Log.i(logger, msg)
        }
        GlobalScope.launch(Dispatchers.IO) {
            WriteLogTask(msg)
        }
        // Dismissed before branching and shown again only on success, so the dialog stays up while
        // sm4Encrypt runs.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if(code != 200){
            page.showMessage(
                "解密失败，失败原因：$code$data",
                page.fragment
            )
        }else {
            val oriData = JSONObject(data).getString("oriData")
            // 显示加载中弹框
            if (!dialog.isShowing) {
                dialog.show()
            }
            smClient.sm4Encrypt(
                oriData.base64Decode(),
                page.cryptoParam.base64Decode(),
                EncryptCallback(dialog, page)
            )
        }
    }
}
