package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.json.JSONObject
import softkey2.SoftkeyApi

/**
 * Answer to the encrypt-task alert (action 50, type 2). Button 0 tells the task it was refused (status
 * "3"); button 1 encrypts the task's message to the user's encryption certificate, and Sm2EncryptCallback
 * posts the result with that certificate.
 */
internal class EncryptTaskAction(val model: QrCodeActionHandler) : (QMUIDialog, Int) -> Unit {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
        val waitDialog = createLoadingDialog(model.fragment, "请稍后")
        when (which) {
            0 -> {
                val jsonObject = JSONObject().put("guid", model.guid).put("title", model.title)
                    .put("type", model.type).put("message", model.message).put("status", "3")
                waitDialog.show()
                model.postCallbackResult(jsonObject, waitDialog, model.fragment)
            }
            1 -> {
                val context = model.fragment.requireContext()
                val softkeyApi = SoftkeyApi("CCEPXQZfgD3HdUZonHe6rcKznTG7IJZOt8jFhipxlA8=", context, context.packageName)
                waitDialog.show()
                softkeyApi.encryptData(model.message.toByteArray(), true, true, Sm2EncryptCallback(model, waitDialog))
            }
        }
    }
}
