/*
 * Builds the vertical layout for the multi-client sign-in page and wires up its allow/forbid
 * toggle. The row head callbacks assign sysConfShow, switchText and switch on the owning fragment,
 * which is why the fragment can update them only after this content exists. The switch itself
 * takes no taps. Clicking its row opens a confirmation dialog, and confirming posts the opposite
 * of the current switch state, with user token and sign parameters, to an update endpoint.
 * ToggleResultHandler handles the reply. A fixed note at the bottom explains how the system
 * setting and the personal setting interact.
 */
package account

import org.jetbrains.anko.textColorResource
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.authdialog.ChildViewFactory
import app.cert.LayoutContextHelper
import app.sign.HttpClient
import app.sign.addSignParams
import app.sign.createLoadingDialog
import app.sign.createSeparator
import app.sign.putUserToken
import app.sign.showAlert
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.design._CoordinatorLayout

class MultiClientSigninViewFactory : CoordinatorBasePage<MultiClientSigninFragment>() {
    override fun createContent(ui: AnkoContext<MultiClientSigninFragment>, viewManager: _CoordinatorLayout): View {
        val column = LinearLayout(
            AnkoInternals.wrapContextIfNeeded(
                AnkoInternals.getContext(
                    viewManager
                ), 0
            )
        ).apply {
            orientation = LinearLayout.VERTICAL

            // The first row shows the system-wide status, which stays as a loading placeholder
            // until something writes new text to owner.sysConfShow.
            val configRow = ItemWithInfoLayout(
                AnkoInternals.wrapContextIfNeeded(
                    AnkoInternals.getContext(
                        this
                    ), 0
                )
            )

            // The trailing lambda receives the view group `it`, and the status text is added into
            // it, so the text sits inside this row's head.
            configRow.setHead(R.drawable.bg_white, "系统全局配置", false, false
            ) {
                val owner = ui.owner
                owner.sysConfShow = TextView(
                    LayoutContextHelper.getLayoutContext(
                        it,
                        0
                    )
                )
                owner.sysConfShow.apply {
                    text = "数据加载中..."
                    textSize = 12f
                    textColorResource = R.color.color_c8cbcc
                }

                AnkoInternals.addView(it, owner.sysConfShow)

                owner.sysConfShow.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            AnkoInternals.addView(this, configRow)

            configRow.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // This row gets its context from ChildViewFactory.createChildContext with these exact
            // arguments, not from wrapContextIfNeeded like the row above.
            val switchRow = ItemWithInfoLayout(
                ChildViewFactory.createChildContext(
                    this,
                    0,
                    0,
                    3,
                    this,
                    0
                )
            )

            switchRow.setHead(R.drawable.bg_white, "是否允许", false, false
            ) {
                val owner = ui.owner
                owner.switchText = TextView(
                    LayoutContextHelper.getLayoutContext(
                        it,
                        0
                    )
                )

                // This follows the same rule as requestSwitchConfig: only a leading '1' in accountFlags
                // means allowed. The label, its colour and the switch all derive from stateText, so they
                // start out consistent.
                val stateText =
                    if (AccountSession.accountFlags.isNotEmpty() && AccountSession.accountFlags[0] == '1') {
                        "允许"
                    } else {
                        "禁止"
                    }

                owner.switchText.apply {
                    text = stateText
                    textSize = 12f
                    textColorResource = if (stateText == "允许") {
                        R.color.colorPrimaryDark
                    } else {
                        R.color.color_c8cbcc
                    }
                }

                AnkoInternals.addView(it, owner.switchText)

                owner.switchText.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }

                // The switch is checked exactly when the label reads "允许", so on first build the
                // switch and the label cannot disagree.
                owner.switch = Switch(
                    LayoutContextHelper.getLayoutContext(
                        it,
                        0
                    )
                )
                owner.switch.isChecked = stateText == "允许"
                owner.switch.showText = false
                // Taps on the switch go to the row, which asks the platform first.
                owner.switch.isClickable = false


                AnkoInternals.addView(it, owner.switch)

                owner.switch.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            // The dialog names the action about to happen, which is the reverse of the current
            // state. For example, a checked switch produces a prompt to "禁止".
            switchRow.setOnAkaiClick {
                ui.ctx.showAlert(
                    "提示",
                    "将要\"" + (if (!ui.owner.switch.isChecked) {
                        "允许"
                    } else {
                        "禁止"
                    }) + "\"账号在同类型客户端上多个终端同时登录，是否继续?"
                ) { qmuiDialog, index ->
                    qmuiDialog.dismiss()
                    // index 1 is the confirming action
                    if (index == 1) {
                        val owner = ui.owner
                        // The state is read again when the user confirms, so the request uses
                        // whatever the switch shows at that moment, even if a reload changed it
                        // while the dialog was open.
                        val toAllow = !ui.owner.switch.isChecked
                        val loading = createLoadingDialog(owner.requireContext())
                        // The client type and the requested state form the path, so allowing gives
                        // ".../updateIsAllowSamePlatformMultipleLogin/<clientType>/1?nodeId=...".
                        // Host and port use the same fallback as the fragment's query.
                        val urlToUse = "https://" +
                            (if (ServerUrls.host.isNotEmpty()) ServerUrls.host else "203.0.113.10") +
                            (if (ServerUrls.apiPort.isNotEmpty()) ":" + ServerUrls.apiPort else ":48086") +
                            "/user/updateIsAllowSamePlatformMultipleLogin/" + ClientFlags.getClientType() + "/" + (if (toAllow) "1" else "0") + "?nodeId=" + AccountSession.nodeId
                        val postParams = HashMap<String, String>()
                        // putUserToken runs before addSignParams, so the map already holds the
                        // token when the sign parameters are added.
                        putUserToken(postParams)
                        postParams.addSignParams()

                        // The requested state and the fragment go to ToggleResultHandler, so the
                        // switch is not flipped here before the server replies.
                        HttpClient.post(
                            urlToUse, postParams, "修改是否允许多终端登录",
                            loading, callback = ToggleResultHandler(toAllow, owner)
                        )
                    }
                }
            }

            AnkoInternals.addView(this, switchRow)

            switchRow.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            createSeparator()


            val textView = TextView(
                AnkoInternals.wrapContextIfNeeded(
                    AnkoInternals.getContext(this),
                    0
                )
            )

            textView.apply {
                text =
                    "温馨提醒：\n" + "1、如果系统禁止多端登录，则个人配置不生效\n" + "2、选择“允许”，则同类型终端同一个帐号可以同时登录；选择“禁止”，则不允许同一个帐号在同类型终端同时登录，新的登录会将原来的登录踢下线。"
                textColorResource = R.color.colorAccent
                textSize = 12f
                // 16 dp is converted to pixels for the current screen density and used on all four
                // sides.
                val p = context.dip(16)
                setPadding(p, p, p, p)
            }


            AnkoInternals.addView(this, textView)
            textView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        // The column is attached to the coordinator layout and also returned as the page content.
        AnkoInternals.addView(
            viewManager,
            column
        )
        return column
    }
}
