/*
 * Handles the PIN dialog's buttons: cancel closes it, and confirm closes it and, if a PIN was
 * typed, shows a loading dialog and starts decryption. The request's base64 message is decoded to
 * bytes and passed, with the PIN and the two flags, to SoftkeyApi.decryptData. Its outcome goes to
 * a DecryptResultHandler that holds the request, the loading dialog and the SoftkeyApi.
 */
package app.sign

import android.widget.EditText
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import app.sign.CryptoUtils.base64Decode
import softkey2.SoftkeyApi

/**
 * Dialog button handler that decrypts the request's message with the entered PIN; whichCert and
 * isC1C3C2 are passed unchanged to decryptData.
 */
class PinSubmitAction(
    val request: QrCodeActionHandler,
    val whichCert: Boolean,
    val isC1C3C2: Boolean
) : Function3<List<EditText>, QMUIDialog, Int, Unit> {

    override fun invoke(
        editTextList: List<EditText>,
        qmuiDialog: QMUIDialog,
        which: Int
    ) {
        // The PIN is read before the button check, so the list needs at least one field even when
        // cancel is pressed.
        val input = editTextList[0].text.toString()
        when (which) {
            0 -> {
                // 取消按钮
                qmuiDialog.dismiss()
            }
            1 -> {
                // 确定按钮
                qmuiDialog.dismiss()

                if (input.isEmpty()) {
                    // 输入为空
                    showFragmentToastWithDefaults(request.fragment, "请输入证书PIN码")
                } else {
                    // 输入不为空
                    val waitDialog = createLoadingDialog(request.fragment, "请稍后")

                    if (!waitDialog.isShowing) {
                        waitDialog.show()
                    }
                    val serviceId =
                        "YOUR_SERVICE_ID"
                    val context = request.fragment.requireContext()
                    val packageName = request.fragment.requireContext().packageName

                    val softkeyApi =
                        SoftkeyApi(serviceId, context, packageName)

                    val encryptedData = base64Decode(request.message)

                    val decryptResultHandler =
                        DecryptResultHandler(request, waitDialog, softkeyApi)

                    softkeyApi.decryptData(
                        input,
                        encryptedData,
                        this.whichCert,
                        this.isC1C3C2,
                        decryptResultHandler
                    )
                }
            }
        }
    }
}
