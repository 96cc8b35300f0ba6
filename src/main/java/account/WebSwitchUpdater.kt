/*
 * Passes each two-string result to the owner's applyOfflineResult, targeting the web switch and
 * label.
 */
package account

internal class WebSwitchUpdater(private val owner: SignInStatusFragment) :
    (Pair<String, String>) -> Unit {
    override fun invoke(result: Pair<String, String>) {
        owner.applyOfflineResult(owner.switchWeb, owner.switchTextWeb, result)
    }
}
