/*
 * Handles the answer to the certificate query that follows signing. It closes the wait dialog and
 * logs the result. On code 200 it adds the returned certificate and its field 2 to the submit
 * parameters and posts them to the owner's callback URL; any other code shows an alert with the
 * returned text and posts nothing. The params object is the one SignResultHandler built, so the
 * signature fields it already holds go out in the same POST.
 */
package app.sign

import android.app.Dialog
import android.util.Log
import org.json.JSONObject
import softkey2.SoftkeyApi

internal class CertResponseHandler(
    private val dialog: Dialog, private val owner: QrCodeActionHandler, private val signer: SoftkeyApi,
    private val params: JSONObject
) : (Int, String) -> Unit {
	// 4. 获取证书结果回调
    override fun invoke(errorCode: Int, certResult: String) {
        if (this.dialog.isShowing) {
            this.dialog.dismiss()
        }
        if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
            Log.i(
                this.owner.loggerTag, "%s%s%s".format(
                    "获取证书结果", errorCode, certResult
                )
            )
        }
        TextLogUtil.record(
            "%s%s%s".format("获取证书结果", errorCode, certResult)
        )
        if (errorCode != 200) {
            showFragmentAlert(
                this.owner.fragment,
				"提示",
                "读取证书失败，失败原因：" + certResult,
                "",
                null,
                null,
                null,
                DismissDialogCallback
            )
        } else {
            // 5. 上传证书
            val certificatePem = JSONObject(certResult).getString("cert")
            // getString requires a "cert" key in the result JSON; field 2 of that certificate is
            // sent as encCertSN.
            val serialNumber = this.signer.getCertField(certificatePem, 2)
            this.params.put("encCert", certificatePem)
            this.params.put("encCertSN", serialNumber)
            if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
                Log.i(
                    this.owner.loggerTag, "扫码签名callback提交的参数:" + this.params
                )
            }
            TextLogUtil.record(
                "\u626b\u7801\u7b7e\u540dcallback\u63d0\u4ea4\u7684\u53c2\u6570:" + this.params
            )
            HttpClient.postJson(
				this.owner.callbackUrl,
				this.params,
				"扫码签名回传",
				this.dialog,
                null,
                "POST",
                false,
                ResponseHandler(this.owner)
            )
        }
    }
}
