/*
 * Builds the account settings screen as one vertical list inside the coordinator page: four
 * navigation rows, each followed by a separator, then a sign-out button. Each row opens its page
 * only after ifLoginClient on the owning MineSettingFragment passes, and each row is hidden when
 * ClientFlags.isAppSdk is set. The button calls signOutPlatform, and its callback does all the
 * follow-up work. That work clears and saves login state, closes the websocket if a session is
 * open, and leaves the page after a toast.
 */
package account

import android.view.View
import android.widget.LinearLayout
import app.account.ClientFlags
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.ifLoginClient
import app.sign.createSeparator
import app.sign.showFragmentToast
import app.sign.signOutPlatform
import app.ui.CoordinatorBasePage
import views.QmuiLoadingButton
import app.ui2.ItemWithInfoLayout
import app.websocket.WebsocketClient
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.design._CoordinatorLayout
import splash.LayoutFactory
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.internals.AnkoInternals
import org.java_websocket.framing.CloseFrame

class AccountSettingsPage : CoordinatorBasePage<MineSettingFragment>() {
    override fun createContent(
        ui: AnkoContext<MineSettingFragment>,
        viewManager: _CoordinatorLayout
    ): View {
        // Every child below is created with a context taken from root, so root has to exist first;
        // root itself is attached to viewManager only at the end.
        val root = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0),
            LinearLayout.VERTICAL
        )

        // All four rows follow one pattern: create with root's context, set the title, wire the
        // click, set visibility, add to root, then replace the layout params with full width and
        // wrap height.
        val itemPassword = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemPassword.setupItem(R.drawable.bg_white, "修改密码", false)
        itemPassword.setOnAkaiClick {
            // only open the page when the user is signed in
            if (ui.owner.ifLoginClient()) {
                ui.owner.startFragment(PasswordModifyFragment())
            }
        }
        // With isAppSdk true the row is GONE and takes no space, but the separator added after it
        // is still shown.
        itemPassword.visibility = if (ClientFlags.isAppSdk) { View.GONE } else { View.VISIBLE }
        AnkoInternals.addView(root, itemPassword)
        // The layout params are set after addView, so they override whatever params addView gave
        // the child.
        itemPassword.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        val itemPhoneAuth = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemPhoneAuth.setupItem(R.drawable.bg_white, "手机登录授权管理", false)
        itemPhoneAuth.setOnAkaiClick {
            if (ui.owner.ifLoginClient()) {
                ui.owner.startFragment(PhoneAuthFragment())
            }
        }
        itemPhoneAuth.visibility = if (ClientFlags.isAppSdk) { View.GONE } else { View.VISIBLE }
        AnkoInternals.addView(root, itemPhoneAuth)
        itemPhoneAuth.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        val itemSignInStatus = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemSignInStatus.setupItem(R.drawable.bg_white, "终端登录管理", false)
        itemSignInStatus.setOnAkaiClick {
            if (ui.owner.ifLoginClient()) {
                ui.owner.startFragment(SignInStatusFragment())
            }
        }
        itemSignInStatus.visibility = if (ClientFlags.isAppSdk) { View.GONE } else { View.VISIBLE }
        AnkoInternals.addView(root, itemSignInStatus)
        itemSignInStatus.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        val itemMultiClient = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        itemMultiClient.setupItem(R.drawable.bg_white, "多端登录管理", false)
        itemMultiClient.setOnAkaiClick {
            if (ui.owner.ifLoginClient()) {
                ui.owner.startFragment(MultiClientSigninFragment())
            }
        }
        itemMultiClient.visibility = if (ClientFlags.isAppSdk) { View.GONE } else { View.VISIBLE }
        AnkoInternals.addView(root, itemMultiClient)
        itemMultiClient.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        root.createSeparator()

        val logoutButton = QmuiLoadingButton(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        logoutButton.updateLabel("退出登录")
        logoutButton.updateLoadingBar()
        // The button switches to mode 1, then calls signOutPlatform; every later step happens
        // inside its callback.
        logoutButton.setOnBtnClickListener {
            // show the loading state while signing out
            logoutButton.setMode(1)
            // Null is passed where SignInStatusPage passes a loading dialog, so progress is shown
            // only through the button's own mode.
            signOutPlatform("", null) {
                // Login info is cleared before saveLoginCache runs with ui.ctx, so the save
                // happens after the clearing.
                clearLoginInfo()
                saveLoginCache(ui.ctx)
                val client = WebsocketClient.client
                // The socket is closed only when a session exists, with the WebSocket
                // normal-closure code.
                if (client.session != null) {
                    client.socket.close(CloseFrame.NORMAL, "", false)
                }
                // Mode 0 is restored before the toast, so the button leaves its loading state even
                // though the page is about to close.
                logoutButton.setMode(0)
                // popBackStack is passed as the toast's callback, so the page closes only when
                // that callback fires, not right away.
                ui.owner.showFragmentToast("已退出") {
                    ui.owner.popBackStack()
                }
            }
        }
        AnkoInternals.addView(root, logoutButton)
        // Height 33, vertical margins 28 and side margins 24 all go through dip, so
        // they scale with screen density. At density 2 the height would be 66 px.
        val buttonHeight = root.context.dip(33)
        logoutButton.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            buttonHeight
        ).apply {
            topMargin = root.context.dip(28)
            bottomMargin = root.context.dip(28)
            leftMargin = root.context.dip(24)
            rightMargin = root.context.dip(24)
        }

        // The finished list is attached to viewManager and also returned to the caller.
        AnkoInternals.addView(viewManager, root)
        return root
    }
}
