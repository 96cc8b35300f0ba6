/*
 * Once onPermissionGranted is called, this launches the scan activity with no extras, and the
 * fragment's onActivityResult must match request code 10086 to receive the result.
 */
package app.test

import com.huawei.hms.hmsscankit.ScanKitActivity
import org.jetbrains.anko.internals.AnkoInternals
import app.sign.PermissionRequester

internal class ScanCodeAction(private val fragment: ScanFragment) : PermissionRequester(fragment) {
    override fun onPermissionGranted() {
        val extras = arrayOf<Pair<String, Any>>()
        val activity = fragment.requireActivity()
        fragment.startActivityForResult(
            AnkoInternals.createIntent(activity, ScanKitActivity::class.java, extras),
            10086,
        )
    }
}
