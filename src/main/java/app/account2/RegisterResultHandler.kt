/*
 * Handles the sign-up reply, given as a (code, message) pair, by first restoring the submit button
 * and then toasting by code.
 */
package app.account2

import app.sign.showFragmentToast

class RegisterResultHandler(val fragment: RegisterFragment) : (Pair<Int, String>) -> Unit {
    override operator fun invoke(result: Pair<Int, String>) {
        fragment.commitBtn.setMode(0)
        // Code 200 shows the server message and runs BackToLoginAction; 808 reports that the
        // username exists; any other code shows the server message.
        when (result.first) {
            200 -> showFragmentToast(fragment, result.second, 2, BackToLoginAction(fragment))
            808 -> showFragmentToast(fragment, "用户名已存在", 4)
            else -> showFragmentToast(fragment, result.second, 3)
        }
    }
}
