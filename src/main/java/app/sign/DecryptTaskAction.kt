/*
 * Handles a two-button choice on a dialog built from a QrCodeActionHandler. Button 0 shows a
 * loading dialog and posts a status "3" result carrying the handler's guid, title, type and
 * message. Button 1 asks for the certificate PIN and hands it to PinSubmitAction with both flags
 * true.
 */
package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.json.JSONObject

internal class DecryptTaskAction(
    val model: QrCodeActionHandler
) : Function2<QMUIDialog, Int, Unit> {

    override fun invoke(
        qmuiDialog: QMUIDialog,
        which: Int
    ) {
        // The dialog is dismissed before branching, so any other which value only closes it.
        qmuiDialog.dismiss()
        when (which) {
            0 -> {
                val signStatus = "3"
                val jsonObject = JSONObject()
                jsonObject.put("guid", model.guid)
                jsonObject.put("title", model.title)
                jsonObject.put("type", model.type)
                jsonObject.put("message", model.message)
                jsonObject.put("status", signStatus)

                // 到这里说明是取消证书授权
                val waitDialog =
                    createLoadingDialog(model.fragment, "请稍后")
                // Guards against showing the loading dialog twice.
                if (!waitDialog.isShowing) {
                    waitDialog.show()
                }

                // 发送数据到后台服务接口
                model.postCallbackResult(jsonObject, waitDialog, model.fragment)
            }
            1 -> {
                showMultiInputDialog(
                    model.fragment!!.requireContext(),

                    "请输入数字证书PIN码",
                    arrayOf("数字证书PIN码"),
                    callback = PinSubmitAction(model, true, true)
                )
            }
        }
    }
}
