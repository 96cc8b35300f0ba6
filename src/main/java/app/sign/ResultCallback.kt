/*
 * Closes the progress dialog and turns a (status, body) result into a toast on the owner's
 * fragment, reading code and msg from the body when it is JSON.
 */
package app.sign

import android.app.Dialog
import org.json.JSONObject

class ResultCallback(private val dialog: Dialog, private val owner: QrCodeActionHandler) :
    (Pair<Int, String>) -> Unit {
    override fun invoke(result: Pair<Int, String>) {
        if (dialog.isShowing) dialog.dismiss()
        // This is only a substring test, so a body that mentions both words but is not valid JSON,
        // or lacks either key, ends up in the catch and is shown with the exception message.
        if (result.second.contains("code") && result.second.contains("msg")) {
            try {
                val code = JSONObject(result.second).getString("code")
                if (code == "200") {
                    val msg = JSONObject(result.second).getString("msg")
                    showFragmentToast(owner.fragment, msg, 2)
                } else {
                    val msg = JSONObject(result.second).getString("msg")
                    // For example, {"code":"500","msg":"fail"} shows "500fail".
                    showFragmentToast(owner.fragment, code + msg, 3)
                }
            } catch (e: Exception) {
                showFragmentToast(owner.fragment, "错误:$result ${e.message}", 3)
            }
        } else
            showFragmentToast(owner.fragment, result.toString())
    }
}
