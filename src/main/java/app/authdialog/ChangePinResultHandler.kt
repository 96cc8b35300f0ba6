/*
 * Handles the result of a PIN change. It first closes the progress dialog if it is still shown. On
 * code 200 it shows a success alert; otherwise it shows a toast built from the code and message.
 */
package app.authdialog

import android.app.Dialog
import app.sign.showFragmentAlert
import app.sign.showFragmentToastWithDefaults

internal class ChangePinResultHandler(private val dialog: Dialog, private val adapter: CertListAdapter): (Int, String) -> Unit {
    override operator fun invoke(code: Int, msg: String) {
        if (dialog.isShowing)
            dialog.dismiss()

        if (code == 200) {
            showFragmentAlert(adapter.fragment, "提示", "修改证书PIN码成功,请点击刷新一下。", "", "知道了",
                btnAction = DismissDialogAction
            )
        }
        else {
            adapter.fragment.showFragmentToastWithDefaults(ErrorMessages.describe(code, msg))
        }
    }
}
