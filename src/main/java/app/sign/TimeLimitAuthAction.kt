/*
 * Handles the buttons of a dialog that asks for an authorization length in hours. Action 1 accepts
 * a whole number from 1 to 24, computes an expiry that many hours ahead, generates a 12-character
 * PIN and calls SoftkeyApi.changePin for certPin and accountId, showing a loading dialog that
 * AuthResultHandler dismisses before handing expTime and pin to callback; any other action just
 * closes the dialog.
 */
package app.sign

import android.widget.EditText
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import app.ui.BaseFragment
import softkey2.SoftkeyApi
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class TimeLimitAuthAction(
    private val host: BaseFragment,
    private val accountId: Long,
    private val certPin: String,
    private val callback: (String, String) -> Unit
)  : Function3<EditText, QMUIDialog, Int, Unit> {

    override fun invoke(editText: EditText, dialog: QMUIDialog, actionId: Int) {
        if (actionId == 1) {
            val textStr = editText.text.toString()
            // Emptiness is checked first since TextUtils.isDigitsOnly accepts empty text.
            if (textStr.isNotEmpty() && CryptoUtils.isDigitsOnly(textStr)) {
                // Digit strings too long for Int, such as "99999999999", give null and get the
                // 24-hour toast.
                val hours = textStr.toIntOrNull()
                if (hours != null && hours in 1..24) {
                    // Calendar rolls the date over, e.g. 22:30 plus 5 hours gives 03:30 the next
                    // day.
                    val deadline = Calendar.getInstance(Locale.CHINA)
                    // 在当前时间上增加授权时长
                    deadline.add(Calendar.HOUR_OF_DAY, hours)
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    val expTime = sdf.format(deadline.time)
                    // 生成随机pin码
                    val pin = randomPin(12)
                    //进行授权
                    val smClient = SoftkeyApi(
                        "YOUR_SOFTKEY_APP_KEY",
                        host.requireContext(),
                        host.requireContext().getPackageName()
                    )
                    // 显示加载中弹框
                    val loadingDialog = DialogHelper.createLoadingDialog(
                        host.requireContext()
                    )
                    loadingDialog.show()
                    smClient.changePin(
                        certPin,
                        accountId.toString(),
                        pin,
                        expTime,
                        AuthResultHandler(
                            loadingDialog, host,
                            callback, expTime, pin
                        )
                    )
                    // Closed as soon as the request is sent; the loading dialog stays until the
                    // result arrives.
                    dialog.dismiss()
                } else {
                    DialogHelper.showFragmentToastWithDefaults(
                        host,
                        "云签功能一次授权时效最多不能超过24小时"
                    )
                }
            } else {
                DialogHelper.showFragmentToastWithDefaults(
                    host,
                    "只能输入数字"
                )
            }
        } else { // 其他点击了取消按钮
            dialog.dismiss()
        }
    }

    private fun randomPin(len: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz" +
                "0123456789" +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Uses SecureRandom with no caller-chosen seed, unlike CryptoUtils.randomString, over the
        // 62 letters and digits.
        val random = SecureRandom()
        val b = StringBuilder(len)
        repeat(len) {
            b.append(chars[random.nextInt(chars.length)])
        }
        return b.toString()
    }
}
