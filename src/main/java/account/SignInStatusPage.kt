/*
 * Builds a list of four sign-in targets and lets the user force one of them offline. Each row
 * shows a status text and a switch, and both are stored on the owning SignInStatusFragment, where
 * the click handlers read them back. A row tap acts only while its switch is on. It asks for
 * confirmation, then calls signOutPlatform with that row's key and a loading dialog. On the main
 * thread it then either shows the refusal or turns the switch off and marks the row offline.
 */
package account

import org.jetbrains.anko.textColorResource
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.sign.createLoadingDialog
import app.sign.createSeparator
import app.sign.showAlert
import app.sign.showFragmentToast
import app.sign.signOutPlatform
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.design._CoordinatorLayout
import splash.LayoutFactory
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.internals.AnkoInternals

class SignInStatusPage : CoordinatorBasePage<SignInStatusFragment>() {
    /**
     * Set at the start of createContent. main and refusalToast use it, and they are reached only
     * from click callbacks wired there, so it is always set before they run.
     */
    private lateinit var page: SignInStatusFragment

    /** Runs [block] on the main thread. */
    private fun main(block: () -> Unit) = page.requireActivity().runOnUiThread(block)

    /** Shows the platform's answer to a refused sign-out. */
    private fun refusalToast(code: Int, content: String) = page.showFragmentToast("$code:$content", 3)

    override fun createContent(
        ui: AnkoContext<SignInStatusFragment>,
        viewManager: _CoordinatorLayout
    ): View {
        // Assigned first, because the click handlers created below rely on main and refusalToast,
        // which need it.
        page = ui.owner
        val root = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0),
            LinearLayout.VERTICAL
        )

        // All four rows share one pattern and differ only in title, the fragment fields they fill,
        // the confirmation text and the platform key.
        val itemPc = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        // The lambda fills the row's right-hand container with a status text and then a switch, in
        // that order.
        itemPc.setupItem(R.drawable.bg_white, "电脑客户端", false, false) { container ->
            val textView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            // The text starts as "loading data" in grey color_c8cbcc; a successful sign-out below
            // sets the same grey again and changes the text to "offline".
            textView.text = "数据加载中..."
            textView.textSize = 12f
            textView.textColorResource = R.color.color_c8cbcc
            AnkoInternals.addView(container, textView)
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            // Stored on the fragment; the sign-out callback below writes to it through owner.
            ui.owner.textPc = textView
            val switch = Switch(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            // Starts unchecked, and this file only ever sets it back to false, so the row's tap
            // handler acts only after switchPc has been checked through the fragment.
            switch.isChecked = false
            switch.showText = false
            // Taps on the switch go to the row, which asks the platform first.
            switch.isClickable = false
            AnkoInternals.addView(container, switch)
            switch.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.switchPc = switch
        }
        // Tap flow: check the switch, confirm in a dialog, sign out, then update the row on the UI
        // thread.
        itemPc.setOnAkaiClick {
            // With the switch off the tap is ignored, so no dialog appears and no request is made.
            if (ui.owner.switchPc.isChecked) {
                // The dialog asks whether to force the PC client offline; it is dismissed
                // whichever button is pressed.
                ui.ctx.showAlert("提示", "软盾电脑客户端将要强制下线，是否继续?") { dialog, index ->
                    dialog.dismiss()
                    // Only index 1 goes on to sign out; any other index just closes the dialog.
                    if (index == 1) {
                        val owner = ui.owner
                        // The key "pc" selects this target, and a loading dialog built from the
                        // fragment's context is passed along with the request.
                        signOutPlatform("pc", createLoadingDialog(owner.requireContext())) { result ->
                            main {
                                // Zero means success. Any other code leaves the switch and text
                                // unchanged and shows the code and content instead.
                                if (result.code != 0) {
                                    // For example, a result with code 5 and content "busy" shows
                                    // the toast "5:busy"; the 3 is passed to showFragmentToast
                                    // unchanged.
                                    refusalToast(result.code, result.content)
                                } else {
                                    // After success the switch is off, so a second tap on this row
                                    // is ignored.
                                    owner.switchPc.isChecked = false
                                    owner.textPc.textColorResource = R.color.color_c8cbcc
                                    owner.textPc.text = "已下线"
                                }
                            }
                        }
                    }
                }
            }
        }
        AnkoInternals.addView(root, itemPc)
        itemPc.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        // Web row: same pattern, filling textWeb and switchWeb and signing out with the key "web".
        val itemWeb = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemWeb.setupItem(R.drawable.bg_white, "网页端", false, false) { container ->
            val textView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            textView.text = "数据加载中..."
            textView.textSize = 12f
            textView.textColorResource = R.color.color_c8cbcc
            AnkoInternals.addView(container, textView)
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.textWeb = textView
            val switch = Switch(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            switch.isChecked = false
            switch.showText = false
            // Taps on the switch go to the row, which asks the platform first.
            switch.isClickable = false
            AnkoInternals.addView(container, switch)
            switch.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.switchWeb = switch
        }
        itemWeb.setOnAkaiClick {
            if (ui.owner.switchWeb.isChecked) {
                ui.ctx.showAlert("提示", "软盾网页版将要强制下线，是否继续?") { dialog, index ->
                    dialog.dismiss()
                    if (index == 1) {
                        val owner = ui.owner
                        // The key "web" is the only request difference from the PC row.
                        signOutPlatform("web", createLoadingDialog(owner.requireContext())) { result ->
                            main {
                                if (result.code != 0) {
                                    refusalToast(result.code, result.content)
                                } else {
                                    owner.switchWeb.isChecked = false
                                    owner.textWeb.textColorResource = R.color.color_c8cbcc
                                    owner.textWeb.text = "已下线"
                                }
                            }
                        }
                    }
                }
            }
        }
        AnkoInternals.addView(root, itemWeb)
        itemWeb.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        // Public-environment mobile client row, filling textAppSdk and switchAppSdk and using the
        // key "appSdk".
        val itemAppSdk = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemAppSdk.setupItem(R.drawable.bg_white, "公共环境移动客户端", false, false) { container ->
            val textView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            textView.text = "数据加载中..."
            textView.textSize = 12f
            textView.textColorResource = R.color.color_c8cbcc
            AnkoInternals.addView(container, textView)
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.textAppSdk = textView
            val switch = Switch(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            switch.isChecked = false
            switch.showText = false
            // Taps on the switch go to the row, which asks the platform first.
            switch.isClickable = false
            AnkoInternals.addView(container, switch)
            switch.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.switchAppSdk = switch
        }
        itemAppSdk.setOnAkaiClick {
            if (ui.owner.switchAppSdk.isChecked) {
                ui.ctx.showAlert("提示", "软盾公共环境移动客户端将要强制下线，是否继续?") { dialog, index ->
                    dialog.dismiss()
                    if (index == 1) {
                        val owner = ui.owner
                        // The key here is "appSdk", which differs from the "sdk" key used by the
                        // next row.
                        signOutPlatform("appSdk", createLoadingDialog(owner.requireContext())) { result ->
                            main {
                                if (result.code != 0) {
                                    refusalToast(result.code, result.content)
                                } else {
                                    owner.switchAppSdk.isChecked = false
                                    owner.textAppSdk.textColorResource = R.color.color_c8cbcc
                                    owner.textAppSdk.text = "已下线"
                                }
                            }
                        }
                    }
                }
            }
        }
        AnkoInternals.addView(root, itemAppSdk)
        itemAppSdk.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        // Third-party app platform row: its fields are named OnlySdk, while its platform key is
        // "sdk".
        val itemOnlySdk = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemOnlySdk.setupItem(R.drawable.bg_white, "第三方应用平台", false, false) { container ->
            val textView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            textView.text = "数据加载中..."
            textView.textSize = 12f
            textView.textColorResource = R.color.color_c8cbcc
            AnkoInternals.addView(container, textView)
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.textOnlySdk = textView
            val switch = Switch(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(container), 0))
            switch.isChecked = false
            switch.showText = false
            // Taps on the switch go to the row, which asks the platform first.
            switch.isClickable = false
            AnkoInternals.addView(container, switch)
            switch.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ui.owner.switchOnlySdk = switch
        }
        itemOnlySdk.setOnAkaiClick {
            if (ui.owner.switchOnlySdk.isChecked) {
                ui.ctx.showAlert("提示", "第三方应用平台软盾帐号将要强制下线，是否继续?") { dialog, index ->
                    dialog.dismiss()
                    if (index == 1) {
                        val owner = ui.owner
                        // This row signs out with "sdk", not "appSdk".
                        signOutPlatform("sdk", createLoadingDialog(owner.requireContext())) { result ->
                            main {
                                if (result.code != 0) {
                                    refusalToast(result.code, result.content)
                                } else {
                                    owner.switchOnlySdk.isChecked = false
                                    owner.textOnlySdk.textColorResource = R.color.color_c8cbcc
                                    owner.textOnlySdk.text = "已下线"
                                }
                            }
                        }
                    }
                }
            }
        }
        AnkoInternals.addView(root, itemOnlySdk)
        itemOnlySdk.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A separator follows every row, including the last one.
        root.createSeparator()

        // The list is attached to viewManager and returned to the caller.
        AnkoInternals.addView(viewManager, root)
        return root
    }
}
