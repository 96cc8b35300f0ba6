/*
 * Checks the two PIN fields of a dialog and, when they match, sets the account's common
 * certificate PIN. On the confirm button it validates the entries, dismisses the dialog, shows a
 * loading dialog and runs SetCommonPin on a Main-dispatcher coroutine with the second entry. The
 * result goes to PinSetResultHandler, which closes the loading dialog and passes the PIN to
 * onSuccess.
 */
package app.cert

import android.widget.EditText
import app.sign.createLoadingDialog
import app.sign.showFragmentToastWithDefaults
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import softkey2.SetCommonPin
import softkey2.SoftkeyApi

/**
 * PIN确认操作
 */
class PinConfirmAction(
    private val fragment: CertFragment,
    private val onSuccess: (String) -> Unit
) : Function3<List<EditText>, QMUIDialog, Int, Unit> {

    override fun invoke(list: List<EditText>, qmuiDialog: QMUIDialog, index: Int) {
        // 取消 (index 0) has already closed the dialog; only 确定 checks and sets the PIN.
        if (index != 1) return
        // The list must hold at least two fields, with index 0 as the first entry and index 1 as
        // the repeat.
        val pin1 = list[0].text.toString()
        val pin2 = list[1].text.toString()

        when {
            pin1.isEmpty() -> {
                fragment.showFragmentToastWithDefaults("证书PIN码不能为空")
                return
            }
            // Only pin1 is checked for emptiness, so a blank pin2 paired with a non-empty pin1 is
            // caught here as a mismatch.
            pin1 != pin2 -> {
                fragment.showFragmentToastWithDefaults("两次输入的证书PIN码不一致")
                return
            }
            else -> {
                // The dialog closes once both entries match.
                qmuiDialog.dismiss()

                if (index == 1) {
                    val loadingDialog = fragment.requireContext().createLoadingDialog()
                    if (!loadingDialog.isShowing) loadingDialog.show()

                    val softkeyApi = SoftkeyApi(
                        "YOUR_SOFTKEY_APP_KEY",
                        fragment.requireContext(),
                        fragment.requireContext().packageName
                    )
                    val resultHandler = PinSetResultHandler(loadingDialog, fragment, onSuccess, pin2)

                    GlobalScope.launch(Dispatchers.Main) {
                        SetCommonPin(
                            resultHandler,
                            softkeyApi,
                            pin2
                        ).invoke(this)
                    }
                }
            }
        }
    }
}
