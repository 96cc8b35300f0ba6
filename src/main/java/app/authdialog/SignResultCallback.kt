/*
 * Handles a signing result by closing the progress dialog, logging and toasting the code and
 * message. On code 200 it reads signCert and signature from the JSON message and reopens the
 * dialog. It then verifies the base64-decoded signature, closing the dialog and toasting again
 * when verification answers.
 */
package app.authdialog

import android.app.Dialog
import app.sign.CryptoUtils
import app.sign.logI
import app.sign.showFragmentToast
import org.json.JSONObject
import softkey2.SoftkeyApi

class SignResultCallback(
    val dialog: Dialog, val owner: CertListAdapter, val signService: SoftkeyApi
) : (Int, String) -> Unit {
    override fun invoke(retCode: Int, retMsg: String) {
        dialog.dismiss()
        owner.logI { "签名结果：${retCode}:${retMsg}" }
        owner.fragment.showFragmentToast("签名结果码${retCode}${retMsg}")
        if (retCode == 200) {
            // getString throws JSONException if either key is absent.
            JSONObject(retMsg).apply {
                val signCert = getString("signCert")
                val signature = getString("signature")
                owner.logI { "签名证书:${signCert}" }
                owner.logI { "签名值:${signature}" }
                dialog.show()
                signService.verifySign(
                    CryptoUtils.base64Decode(signature), null, null
                ) { verifyRetCode, verifyRetMsg ->
                    dialog.dismiss()
                    owner.logI { "验证签名：${verifyRetCode}:${verifyRetMsg}" }
                    owner.fragment.showFragmentToast("验证签名：${verifyRetCode}:${verifyRetMsg}")
                }
            }
        }
    }
}
