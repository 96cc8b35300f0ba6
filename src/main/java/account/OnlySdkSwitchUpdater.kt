/*
 * Passes each two-string result to the owner's applyOfflineResult, targeting the SDK-only switch
 * and its label.
 */
package account

internal class OnlySdkSwitchUpdater(private val owner: SignInStatusFragment) :
    (Pair<String, String>) -> Unit {
    override fun invoke(result: Pair<String, String>) {
        owner.applyOfflineResult(owner.switchOnlySdk, owner.switchTextOnlySdk, result)
    }
}
