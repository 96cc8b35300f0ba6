/*
 * Handles the (code, data) outcome of the changePin call made by TimeLimitAuthAction: dismisses
 * the loading dialog, hands the message to WriteLogTask on an IO coroutine, then passes expTime
 * and pin to callback on code 200 or toasts data otherwise.
 */
package app.sign

import android.app.Dialog
import app.ui.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AuthResultHandler(
    private val dialog: Dialog,
    private val host: BaseFragment,
    private val callback: (String, String) -> Unit,
    private val expTime: String,
    private val pin: String
) : Function2<Int, String, Unit> {

    override fun invoke(code: Int, data: String) {
        dialog.dismiss()
        val msg = "授权结果：$code:$data"
        GlobalScope.launch(Dispatchers.IO) {
            WriteLogTask(msg)
        }
        if (code == 200) { // 授权成功
            callback(expTime, pin)
        } else {
            DialogHelper.showFragmentToastWithDefaults(host, data)
        }
    }
}
