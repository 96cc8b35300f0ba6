/*
 * Once PermissionRequester reports the permission granted, this opens ScanKitActivity with the
 * extra ScanViewValue set to 1. The scan result comes back to the fragment under requestCode.
 */
package app.sign

import app.ui.BaseFragment
import com.huawei.hms.hmsscankit.ScanKitActivity
import org.jetbrains.anko.internals.AnkoInternals

internal class ScanKitLauncher(private val fragment: BaseFragment, private val requestCode: Int) :
    PermissionRequester(fragment) {
    override fun onPermissionGranted() {
        val extras = arrayOf(Pair("ScanViewValue", 1))
        val activity = fragment.requireActivity()
        fragment.startActivityForResult(
            AnkoInternals.createIntent(
                activity, ScanKitActivity::class.java, extras
            ), requestCode
        )
    }
}
