package account

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.CryptoUtils
import app.sign.HttpClient
import app.sign.createSeparator
import app.sign.encodeBase64Utf8
import app.sign.matchesRegex
import app.sign.putUserToken
import app.sign.showFragmentAlert
import app.sign.showFragmentToast
import app.ui.CoordinatorBasePage
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.internals.AnkoInternals
import splash.LayoutFactory
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.design._CoordinatorLayout
import java.net.HttpURLConnection

class PasswordModifyViewBuilder : CoordinatorBasePage<PasswordModifyFragment>() {
    override fun createContent(ui: AnkoContext<PasswordModifyFragment>, viewManager: _CoordinatorLayout): View {
        // With theme 0, wrapContextIfNeeded returns the coordinator's context unchanged; every
        // child view below is created the same way.
        val containerLayout = LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0), LinearLayout.VERTICAL
        )
        // Padding is converted from dp, so 24dp becomes 48px on a screen with density 2.
        containerLayout.leftPadding = containerLayout.context.dip(24)
        containerLayout.rightPadding = containerLayout.context.dip(24)
        containerLayout.topPadding = containerLayout.context.dip(31)
        containerLayout.bottomPadding = containerLayout.context.dip(31)

        /**
         * 原来的登录密码
         */
        val oldPwdInput =
            AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(containerLayout), 0))
        // The trailing lambda checks the old password only with CryptoUtils.isPasswordValid; the
        // server-supplied regex used for the new password does not apply here.
        oldPwdInput.setup(
            R.mipmap.icon_mima_modify_pwd,
            R.mipmap.icon_mima_modify_pwd,
            "请输入原来的登录密码",
            "最短6位",
            1
        ) { text: String ->
            CryptoUtils.isPasswordValid(text)
        }
        // The password variation is combined with TYPE_CLASS_TEXT because the variation flag alone
        // sets no input class.
        oldPwdInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AnkoInternals.addView(containerLayout, oldPwdInput)
        // Params are assigned after addView: full width, wrapped height and a 7dp gap above.
        oldPwdInput.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = containerLayout.dip(7)
        }
        // The input is stored on the fragment so the later click handler can reach it; the confirm
        // validator reads inputPwd the same way.
        ui.owner.inputOldPwd = oldPwdInput

        val separator = createSeparator(containerLayout, R.color.colorAccent, 1)
        separator.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = containerLayout.dip(21)
        }

        /**
         * 新的登录密码
         */
        val newPwdInput =
            AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(containerLayout), 0))
        // A non-empty AccountSession.pwdCheckRegex replaces the local rule entirely, and
        // CryptoUtils.isPasswordValid decides only when the regex is empty, so the two checks
        // never both apply.
        newPwdInput.setup(
            R.mipmap.icon_mima_modify_pwd,
            R.mipmap.icon_mima_modify_pwd,
            "请设置新的登录密码",
            "最短6位",
            1
        ) { text: String ->
            if (AccountSession.pwdCheckRegex.isNotEmpty()) {
                text.matchesRegex(AccountSession.pwdCheckRegex)
            } else {
                CryptoUtils.isPasswordValid(text)
            }
        }
        newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AnkoInternals.addView(containerLayout, newPwdInput)
        newPwdInput.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = containerLayout.dip(28)
        }
        ui.owner.inputPwd = newPwdInput

        /**
         * 确认登录密码
         */
        val confirmPwdInput =
            AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(containerLayout), 0))
        // The confirm validator compares against inputPwd's text at the time it runs, not when
        // setup is called, so changing the new password after typing the confirmation changes the
        // result.
        confirmPwdInput.setup(
            R.mipmap.icon_mima_modify_pwd,
            R.mipmap.icon_mima_modify_pwd,
            "请再次输入新的登录密码",
            "两次输入的密码不一致",
            validator = { s: String ->
                s == ui.owner.inputPwd.getText()
            })
        confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AnkoInternals.addView(containerLayout, confirmPwdInput)
        confirmPwdInput.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = containerLayout.dip(7)
        }
        ui.owner.inputPwdAgain = confirmPwdInput

        //提交按钮
        val commitBtn =
            QmuiLoadingButton(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(containerLayout), 0))
        commitBtn.updateLabel("确认修改")
        commitBtn.updateLoadingBar()
        // The nested checks run old, new, then confirm, and nothing is sent unless all three pass.
        commitBtn.setOnBtnClickListener {
            val owner = ui.owner
            if (owner.inputOldPwd.validate()) {
                if (owner.inputPwd.validate()) {
                    if (owner.inputPwdAgain.validate()) {
                        val params = hashMapOf<String, String>()
                        params.putUserToken()
                        params["UserPwdHash"] =
                            owner.inputOldPwd.getText().encodeBase64Utf8()
                        // The new password is taken from the confirm input, which matches
                        // inputPwd's text because its validator has just passed.
                        params["NewUserPwdHash"] =
                            owner.inputPwdAgain.getText().encodeBase64Utf8()
                        params["toDoWhat"] = ("0")

                        // Mode 1 is set before the request, and mode 0 is restored first thing in
                        // the callback, before the status is inspected.
                        owner.commitBtn.setMode(1)

                        // Host and port each fall back to a fixed default when empty, so an empty
                        // apiPort still gives ":48086" after the host.
                        HttpClient.post(
                            "https://" +
                                    (if (ServerUrls.host.isNotEmpty()) ServerUrls.host else "203.0.113.10") +
                                    (if (ServerUrls.apiPort.isNotEmpty()) ":" + ServerUrls.apiPort else ":48086") +
                                    "/user/accountInfo/set/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}",
                            params,
                            "重置密码"
                        ) {
                            owner.commitBtn.setMode(0)
                            // it.first is the status code, and it.second is the text shown by the
                            // fallback toast.
                            when (it.first) {
                                HttpURLConnection.HTTP_OK -> {
                                    // Login info is cleared and saved before the alert appears, so
                                    // the reset does not depend on pressing the alert's button.
                                    clearLoginInfo()
                                    saveLoginCache(owner.requireContext())
                                    showFragmentAlert(
                                        owner,
                                        msg = "操作成功，请重新登录",
                                        btnRight = "去登录>>",
                                        btnAction = GoToLoginAction(owner)
                                    )
                                }
                                // For status 813, clearing and saving the login is deferred to the
                                // toast's trailing lambda, which then calls popBackStack(2).
                                813 -> {
                                    showFragmentToast(
                                        owner,
                                        "登录已经过期，请重新登录"
                                    ) {
                                        clearLoginInfo()
                                        saveLoginCache(owner.requireContext())
                                        owner.popBackStack(2)
                                    }
                                }
                                else -> {
                                    // Any other status, including other 2xx codes, shows it.second
                                    // as the toast text.
                                    showFragmentToast(owner, it.second, 3)
                                }
                            }
                        }
                    }
                }
            }
        }
        AnkoInternals.addView(containerLayout, commitBtn)
        // The button has a fixed height of 33dp, unlike the inputs, which wrap their content.
        val commitBtnHeight = containerLayout.context.dip(33)
        commitBtn.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            commitBtnHeight
        ).apply {
            topMargin = containerLayout.dip(94)
        }
        // This is assigned after the listener is attached, which is fine because the listener
        // reads owner.commitBtn only when clicked.
        ui.owner.commitBtn = commitBtn

        AnkoInternals.addView(viewManager, containerLayout)
        return containerLayout
    }
}
