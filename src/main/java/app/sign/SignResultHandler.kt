/*
 * Handles SoftkeyApi signing results for two flows. SignResultHandler checks that the signing
 * certificate has not expired and builds the submit parameters with the signature and certificate.
 * It then keeps the dialog open and queries the certificate again, leaving CertResponseHandler to
 * add it and POST everything. TaskSignResultHandler runs the same expiry check but sends a task
 * result through the owner's postCallbackResult. Both read the result JSON keys signCert and
 * signature and take the expiry from certificate field 12.
 */
package app.sign

import android.app.Dialog
import android.os.Build
import android.util.Log
import app.account.ClientFlags
import org.json.JSONObject
import softkey2.SoftkeyApi
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import app.account.AccountSession
import org.jetbrains.anko.info

/**
 * useP7 only decides whether signType is sent as p7 or p1.
 */
internal class SignResultHandler(
	private val owner: QrCodeActionHandler,
	private val dialog: Dialog,
	private val signer: SoftkeyApi,
	private val useP7: Boolean
) : (Int, String) -> Unit {
	// 2. 业务签名结果回调，获取到签名证书
	override fun invoke(errorCode: Int, signResult: String) {
		if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
			Log.i(
				this.owner.loggerTag, "%s%s%s%s".format(
					"签名结果：", errorCode, ':', signResult
				)
			)
		}
		// Each step is written to the Android log when INFO is loggable for the owner's tag, and
		// to TextLogUtil every time.
		TextLogUtil.record("签名结果：" + errorCode + ":" + signResult)
		// The dialog is closed after logging and is shown again only on the success path, before
		// the certificate query.
		if (this.dialog.isShowing) {
			this.dialog.dismiss()
		}
		if (errorCode != 200) {
			showFragmentAlert(
				this.owner.fragment,
				"提示",
				"签名失败，失败原因：" + signResult,
				"",
				null,
				null,
				null,
				DismissDialogAction
			)
		} else {
			// signResult must be JSON with signCert and signature keys; getString throws on a
			// missing key, and nothing here catches it.
			val resultJson = JSONObject(signResult)
			val signCert = resultJson.getString("signCert")
			val signedData = resultJson.getString("signature")
            // Field 12 is expected as text in yyyy-MM-dd HH:mm:ss form. The !! turns a null field
            // into a NullPointerException, and any other format makes the parse below throw.
            val certExpiryTime = this.signer.getCertField(signCert, 12)!!
            if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
                Log.i(
                    this.owner.loggerTag, "签名证书:$signCert"
                )
            }
            TextLogUtil.record("\u7b7e\u540d\u8bc1\u4e66:$signCert")
            if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
                Log.i(
                    this.owner.loggerTag,"签名值:$signedData"
                )
            }
            TextLogUtil.record("\u7b7e\u540d\u503c:$signedData")
            if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
                Log.i(
                    this.owner.loggerTag,"有效期截止时间:$certExpiryTime"
                )
            }
            TextLogUtil.record("\u6709\u6548\u671f\u622a\u6b62\u65f6\u95f4:$certExpiryTime")
            // When this flag check returns true, one extra record holds the certificate, the
            // signature and the owner's oriData together.
            if (ClientFlags.isAttemptLimitReached()) {
                TextLogUtil.record(
                    "签名证书:$signCert\n签名值:" +
                            "" +
                            signedData + "\n" +
                            "签名原文:" +
                            this.owner.oriData + ""
                )
            }
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val expiryDateTime = LocalDateTime.parse(certExpiryTime, formatter)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val now = LocalDateTime.now()
                val currentTimeStr = formatter.format(now)
                if (Log.isLoggable(this.owner.loggerTag, Log.INFO)) {
                    Log.i(
                        this.owner.loggerTag,"当前时间:$currentTimeStr"
                    )
                }
                TextLogUtil.record("\u5f53\u524d\u65f6\u95f4:$currentTimeStr")
                // A certificate that expires exactly now is not before now, so it still passes.
                if (expiryDateTime.isBefore(now)) {
                    showFragmentAlert(
						this.owner.fragment,
						"提示",
						"签名失败，失败原因：证书已经过期，请延期后再使用。",
						"",
						null,
						null,
						null,
						DismissDialogHandler
					)
                } else {
                    // 3. 提交证书、签名值
                    val submitParams = JSONObject()
                    // These fields, together with encCert and encCertSN added later in
                    // CertResponseHandler, make up the whole POST body.
                    submitParams.put("qrId", this.owner.qrId)
                    submitParams.put("signature", signedData)
                    if (!this.useP7) {
                        submitParams.put("signType", "p1")
                    } else {
                        submitParams.put("signType", "p7")
                    }
                    submitParams.put("signCert", signCert)
                    submitParams.put(
                        "signCertSN", this.signer.getCertField(
                            signCert, 2
                        )
                    )
                    // The dialog, closed above, is reopened to cover the certificate query, and
                    // CertResponseHandler closes it when that query answers.
                    if (!this.dialog.isShowing) {
                        this.dialog.show()
                    }
					// 4. 获取证书
                    this.signer.queryState(
						1, CertResponseHandler(
							this.dialog,
							this.owner, this.signer, submitParams
						)
					)
                }
            } else {
                throw NotImplementedError("An operation is not implemented: " + "VERSION.SDK_INT < O")
            }
        }
    }
}

/**
 * Handles the signData result of a task (action 50, types 1 and 4): it checks the certificate's expiry and
 * posts the signature to the task's callback. The wait dialog closes first, whatever the outcome.
 */
class TaskSignResultHandler(
    private val owner: QrCodeActionHandler,
    private val dialog: Dialog,
    private val softkeyApi: SoftkeyApi,
) : (Int, String) -> Unit {

    /**
     * Unlike SignResultHandler, this handler reports failures and expiry through
     * owner.showMessage, and its failure text includes the code.
     */
    override fun invoke(code: Int, msg: String) {
        owner.info("签名结果：$code:$msg")
        TextLogUtil.info("签名结果：$code:$msg")
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (code != 200) {
            owner.showMessage("签名失败，失败原因：$code$msg", owner.fragment)
        } else {
            val result = JSONObject(msg)
            val signCert = result.getString("signCert")
            val signature = result.getString("signature")
            val notAfter = softkeyApi.getCertField(signCert, 12)!!
            owner.info("签名证书:$signCert")
            TextLogUtil.info("签名证书:$signCert")
            owner.info("签名值:$signature")
            TextLogUtil.info("签名值:$signature")
            owner.info("有效期截止时间:$notAfter")
            TextLogUtil.info("有效期截止时间:$notAfter")
            // The combined record here carries owner.message as the signed text.
            if (ClientFlags.isAttemptLimitReached()) {
                TextLogUtil.info("签名证书:$signCert\n签名值:$signature\n签名原文:${owner.message}")
            }
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val expiry = LocalDateTime.parse(notAfter, formatter)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TODO("VERSION.SDK_INT < O")
            }
            val now = LocalDateTime.now()
            val nowText = formatter.format(now)
            owner.info("当前时间:$nowText")
            TextLogUtil.info("当前时间:$nowText")
            // As above, an expiry equal to now is accepted.
            if (expiry.isBefore(now)) {
                owner.showMessage("签名失败，失败原因：证书已经过期，请延期后再使用", owner.fragment)
            } else {
                // The result body echoes the task's guid, title, type and message, with status
                // fixed at 2 and the signing certificate sent as extMessage.
                val signResult = JSONObject()
                signResult.put("guid", owner.guid)
                signResult.put("title", owner.title)
                signResult.put("type", owner.type)
                signResult.put("message", owner.message)
                // 上传时证书类型的 1 与 2 互换
                val certType = AccountSession.accountType
                // An account type other than 1 or 2 leaves certType out of the body entirely.
                if (certType == "1") {
                    signResult.put("certType", "2")
                } else if (certType == "2") {
                    signResult.put("certType", "1")
                }
                signResult.put("value", signature)
                signResult.put("status", "2")
                signResult.put("extMessage", signCert)
                // The dialog, already closed above, is handed to postCallbackResult together with
                // the fragment.
                owner.postCallbackResult(signResult, dialog, owner.fragment)
            }
        }
    }
}
