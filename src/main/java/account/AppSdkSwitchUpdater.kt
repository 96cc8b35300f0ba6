/*
 * Passes each two-string result to the owner's applyOfflineResult, targeting the app SDK switch
 * and its label.
 */
package account

internal class AppSdkSwitchUpdater(private val owner: SignInStatusFragment) :
    (Pair<String, String>) -> Unit {
    override fun invoke(result: Pair<String, String>) {
        owner.applyOfflineResult(owner.switchAppSdk, owner.switchTextAppSdk, result)
    }
}
