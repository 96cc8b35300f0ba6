/*
 * Sets the commit button back to mode 0, then toasts by status: 200 shows the server's message
 * with a follow-up that pops two back-stack entries. 808 shows a fixed duplicate-name text, and
 * any other code shows the server's message.
 */
package app.account2

import app.sign.showFragmentToast

/** The personal sign-up result, handled as RegisterResultHandler handles the enterprise one. */
class SignUpResponseHandler(val fragment: RegisterPersonFragment) : (Pair<Int, String>) -> Unit {
    override operator fun invoke(result: Pair<Int, String>) {
        fragment.commitBtn.setMode(0)
        when (result.first) {
            200 -> fragment.showFragmentToast(result.second, 2) { fragment.popBackStack(2) }
            808 -> fragment.showFragmentToast("用户名已存在", 4)
            else -> fragment.showFragmentToast(result.second, 3)
        }
    }
}
