/*
 * Receives the SetCommonPin result and closes the dialog if it is showing. Any code except 200
 * shows the mapped error message. On 200 it sets the fourth accountStatus character to '1', saves
 * the login cache and passes the PIN to onSuccess.
 */
package app.cert

import android.app.Dialog
import app.account.AccountSession
import app.account.saveLoginCache
import app.authdialog.ErrorMessages
import app.sign.showFragmentToastWithDefaults

class PinSetResultHandler(
    private val dialog: Dialog,
    private val fragment: CertFragment,
    private val onSuccess: (String) -> Unit,
    private val pin: String
) : Function2<Int, String, Unit> {

    override fun invoke(code: Int, msg: String) {
        if (dialog.isShowing) dialog.dismiss()

        if (code != 200) {
            fragment.showFragmentToastWithDefaults(ErrorMessages.messageFor(code, msg))
            return
        }

        AccountSession.accountStatus = (
            AccountSession.accountStatus.replaceRange(3..3, "1")
        )
        saveLoginCache(fragment.requireActivity())
        onSuccess(pin)
    }
}
