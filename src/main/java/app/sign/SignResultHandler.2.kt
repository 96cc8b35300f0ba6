package app.sign

import android.app.Dialog
import android.os.Build
import app.account.AccountSession
import app.account.ClientFlags
import org.jetbrains.anko.info
import org.json.JSONObject
import softkey2.SoftkeyApi
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Handles the signData result. The wait dialog closes first, whatever the outcome.
 */
class SignResultHandler(
    private val owner: QrCodeActionHandler,
    private val dialog: Dialog,
    private val softkeyApi: SoftkeyApi,
) : (Int, String) -> Unit {

    override fun invoke(code: Int, msg: String) {
        owner.info("签名结果：$code:$msg")
        TextLogUtil.write("签名结果：$code:$msg")
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        // Only 200 counts as success, and then msg must be JSON holding signCert and signature.
        // Otherwise msg is failure text shown after the code.
        if (code != 200) {
            owner.showFailure("签名失败，失败原因：$code$msg", owner.fragment)
        } else {
            val result = JSONObject(msg)
            val signCert = result.getString("signCert")
            val signature = result.getString("signature")
            val notAfter = softkeyApi.getCertInfo(signCert, 12)
            owner.info("签名证书:$signCert")
            TextLogUtil.write("签名证书:$signCert")
            owner.info("签名值:$signature")
            TextLogUtil.write("签名值:$signature")
            owner.info("有效期截止时间:$notAfter")
            TextLogUtil.write("有效期截止时间:$notAfter")
            // Only verbose mode also writes the signed original text to the log.
            if (ClientFlags.isVerbose()) {
                TextLogUtil.write("签名证书:$signCert\n签名值:$signature\n签名原文:${owner.originalText}")
            }
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            // notAfter must match yyyy-MM-dd HH:mm:ss. Otherwise parse throws, and nothing here
            // catches it.
            val expiry = LocalDateTime.parse(notAfter, formatter)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TODO("VERSION.SDK_INT < O")
            }
            val now = LocalDateTime.now()
            val nowText = formatter.format(now)
            owner.info("当前时间:$nowText")
            TextLogUtil.write("当前时间:$nowText")
            // Compared against local device time. An expiry equal to now is not before it, so it
            // still passes.
            if (expiry.isBefore(now)) {
                owner.showFailure("签名失败，失败原因：证书已经过期，请延期后再使用", owner.fragment)
            } else {
                val signResult = JSONObject()
                signResult.put("guid", owner.guid)
                signResult.put("title", owner.title)
                signResult.put("type", owner.type)
                signResult.put("message", owner.message)
                // 上传时证书类型的 1 与 2 互换
                val certType = AccountSession.certType
                // Values other than "1" or "2" leave certType out of the result.
                if (certType == "1") {
                    signResult.put("certType", "2")
                } else if (certType == "2") {
                    signResult.put("certType", "1")
                }
                signResult.put("value", signature)
                signResult.put("status", "2")
                signResult.put("extMessage", signCert)
                // The dialog handed on here has already been dismissed above.
                owner.submitSignResult(signResult, dialog, owner.fragment)
            }
        }
    }
}
