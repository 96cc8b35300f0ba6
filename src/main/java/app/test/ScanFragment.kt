/*
 * Builds the test page from ScanPage, a column of three tappable rows, each running its action as
 * a coroutine when tapped. The scan row installs a ScanCodeAction as the fragment's
 * permissionHelper, so BaseFragment forwards the camera permission result to it. That row requests
 * the permission under code 10086, and onActivityResult matches the same code to show what was
 * scanned.
 */
package app.test

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.sign.showFragmentAlert
import app.sign.showInputDialog
import app.ui.BaseFragment
import app.ui.FramePage
import app.ui.PageType
import com.briralia.sclandroidclient.R
import com.huawei.hms.ml.scan.HmsScan
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.AnkoContext

/**
 * The test page (测试, opened from About with the test password): scanning a code, the performance
 * test, and the server setting (project name, host, and one port for all the platform's ports).
 */
class ScanFragment : BaseFragment() {
    override fun getTopBarOptions() = PageType.FG_TEST

    override fun createView(): View {
        // The view is built before initTopbar, which throws if topBar is not yet assigned.
        rootView = ScanPage().createView(AnkoContextImpl(requireContext(), this, false))
        initTopbar()
        return rootView
    }

    /** The scan result (ScanCodeAction, request 10086) is shown as it was read. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled scans get no dialog here; super has already seen them.
        if (requestCode == 10086 && resultCode == Activity.RESULT_OK) {
            val scan = data?.getParcelableExtra<HmsScan>("SCAN_RESULT")
            if (scan != null) {
                // A scan with a null originalValue shows an empty message rather than the
                // empty-result text.
                showFragmentAlert(msg = scan.originalValue ?: "", btnLeft = "", btnAction = DismissDialogHandler)
            } else {
                showFragmentAlert(msg = "扫码结果为空", btnLeft = "", btnAction = DismissDialogHandlerSecond)
            }
        }
    }
}

class ScanPage : FramePage<ScanFragment>() {
    override fun createContent(scope: AnkoContext<out ScanFragment>, frame: FrameLayout): View = frame.verticalLayout {
        val owner = scope.owner
        // Each row is full width with 24/16 dip padding; its action runs inside Anko's coroutine
        // onClick.
        fun item(label: String, action: suspend CoroutineScope.() -> Unit): TextView = textView(label) {
            setPadding(dip(24), dip(16), dip(24), dip(16))
            textSize = 15f
            textColorResource = R.color.color_666666
            onClick { action() }
        }.lparams(matchParent)
        item("扫码") {
            val requester = ScanCodeAction(owner)
            // This is set before the request, so the permission result reaches this requester and
            // not an older helper.
            owner.permissionHelper = requester
            requester.request(arrayOf(Manifest.permission.CAMERA), 10086)
        }
        item("性能测试") {
            // Ten labels, "第1项" through "第10项".
            perfTest(Array(10) { "第${it + 1}项" }, owner)
        }
        item("项目地址切换") {
            // The three fields come in this order (project name, ip, port), and
            // SaveServerConfigAction receives them.
            showInputDialog(owner.requireContext(), "项目地址切换", arrayOf("项目名称", "ip", "port"), callback = SaveServerConfigAction(owner))
        }
    }
}
