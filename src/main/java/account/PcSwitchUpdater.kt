/*
 * Passes each two-string result to the owner's applyOfflineResult, targeting the PC switch and
 * label.
 */
package account

internal class PcSwitchUpdater(private val owner: SignInStatusFragment) :
    (Pair<String, String>) -> Unit {
    override fun invoke(result: Pair<String, String>) {
        owner.applyOfflineResult(owner.switchPc, owner.switchTextPc, result)
    }
}
