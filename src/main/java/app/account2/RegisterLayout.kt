/*
 * Builds the registration form in code: a vertical list of validated inputs, a row for requesting
 * a verification code, a hidden agreement row and a submit button. Each input and the button are
 * stored on the owning RegisterFragment. Those fields are the shared state, because validators and
 * click handlers read them later through ui.owner. Submitting validates all five inputs, adds sign
 * parameters, posts the form and hands the reply to RegisterResultHandler, which puts the button
 * back to mode 0.
 */
package app.account2

import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.topPadding
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountSession
import app.account.ServerUrls
import app.sign.CryptoUtils
import app.sign.HttpClient
import app.sign.addSignParams
import app.sign.encodeBase64Utf8
import app.sign.showViewToast
import app.ui.CoordinatorBasePage
import app.ui2.CountdownButton
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.design._CoordinatorLayout
import com.briralia.sclandroidclient.R
import splash.LayoutFactory
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.AnkoContext

class RegisterLayout : CoordinatorBasePage<RegisterFragment>() {
    /**
     * Adds the finished form to viewManager itself and also returns it, so the caller gets a
     * layout that is already attached.
     */
    override fun createContent(ui: AnkoContext<out RegisterFragment>, viewManager: _CoordinatorLayout): View {
        // vertical container holding the whole form
        val layout: _LinearLayout = LayoutFactory.createLinearLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0), LinearLayout.VERTICAL)
        // The sides get 24dp of padding and the top gets 31dp; dip converts to pixels for the
        // screen density, so at density 2.0, 24dp becomes 48px.
        layout.leftPadding = layout.getContext().dip(24)
        layout.rightPadding = layout.getContext().dip(24)
        layout.topPadding = layout.getContext().dip(31)

        val inputUserName: AkaiLoginRegisterInputLayout = AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // The trailing lambda is the validator: a username passes only when
        // CryptoUtils.isNameLengthValid returns true, and the 4-to-32 length message goes with it.
        inputUserName.setup(
                R.mipmap.icon_yonghu_sign_up,
                R.mipmap.icon_yonghu_sign_up,
                "请输入用户名",
                "最长32位，最短4位") { str ->
            CryptoUtils.isNameLengthValid(str)
        }
        AnkoInternals.addView(layout, inputUserName)
        inputUserName.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Assigning the fragment's lateinit field here lets the submit handler and other
        // validators reach this view later.
        ui.owner.inputUserName = inputUserName

        val inputPwd: AkaiLoginRegisterInputLayout = AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // Only this setup call passes the extra argument 1; the other four fields use the shorter
        // form.
        inputPwd.setup(
                R.mipmap.icon_mima_sign_up,
                R.mipmap.icon_mima_sign_up,
                "请输入登录密码",
                "最短6位",
                1) { str ->
            CryptoUtils.isPasswordValid(str)
        }
        // The password variation masks the typed characters, and it is combined with
        // TYPE_CLASS_TEXT because a variation only applies together with its class.
        inputPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AnkoInternals.addView(layout, inputPwd)
        val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Each field after the first gets a 7dp top margin. The username field has none because
        // the container's 31dp top padding already spaces it.
        layoutParams.topMargin = layout.dip(7)
        inputPwd.setLayoutParams(layoutParams)
        ui.owner.inputPwd = inputPwd

        val inputPwdAgain: AkaiLoginRegisterInputLayout = AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // The confirmation passes only if it is itself a valid password and equals inputPwd's text
        // as read at validation time. If the first password is changed afterwards, this field
        // fails on submit.
        inputPwdAgain.setup(
                R.mipmap.icon_mima_sign_up,
                R.mipmap.icon_mima_sign_up,
                "请再次输入新的登录密码",
                "两次输入的密码不一致") { str ->
            CryptoUtils.isPasswordValid(str) && str == ui.owner.inputPwd.getText()
        }
        inputPwdAgain.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AnkoInternals.addView(layout, inputPwdAgain)
        val layoutParams1: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams1.topMargin = layout.dip(7)
        inputPwdAgain.setLayoutParams(layoutParams1)
        ui.owner.inputPwdAgain = inputPwdAgain

        val inputPhone: AkaiLoginRegisterInputLayout = AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        inputPhone.setup(
                R.mipmap.icon_shouji_sign_up,
                R.mipmap.icon_shouji_sign_up,
                "请输入您的手机号",
                "手机号码格式不正确") { str -> CryptoUtils.isPhoneNumber(str) }
        // The numeric input type only picks the keyboard; the phone format is checked by
        // CryptoUtils.isPhoneNumber.
        inputPhone.setInputType(InputType.TYPE_CLASS_NUMBER)
        AnkoInternals.addView(layout, inputPhone)
        val layoutParams2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams2.topMargin = layout.dip(7)
        inputPhone.setLayoutParams(layoutParams2)
        ui.owner.inputPhone = inputPhone

        // row with the verification code input and the send-code button
        val codeRow: _LinearLayout = _LinearLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        val inputCode: AkaiLoginRegisterInputLayout = AkaiLoginRegisterInputLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(codeRow), 0))
        // The check counts characters only, so 12345 fails and 123456 passes.
        inputCode.setup(
                R.mipmap.icon_yanzhengma_sign_up,
                R.mipmap.icon_yanzhengma_sign_up,
                "请输入验证码",
                "6位数字") { str -> str.length == 6 }
        inputCode.setInputType(InputType.TYPE_CLASS_NUMBER)
        AnkoInternals.addView(codeRow, inputCode)
        // Width 0 with weight 1 gives the code input whatever row width is left after the 105dp
        // button and its 12dp left margin.
        inputCode.setLayoutParams(LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        ui.owner.inputCode = inputCode

        val sendCodeButton: CountdownButton = CountdownButton(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(codeRow), 0))
        // The click action shows the toast first, then posts the phone text as TargetAddress with
        // AccountSession.nodeId in the query. No callback argument is given, so the reply is not
        // examined here.
        sendCodeButton.setup("获取验证码") {
            showViewToast(sendCodeButton, "验证码已发送", 2)
            val phone: String = ui.owner.inputPhone.getText()
            val args: Map<String, String> = mapOf(Pair("TargetAddress", phone))
            HttpClient.post("${ServerUrls.sendVerifyCodeUrl}/2?nodeId=${AccountSession.nodeId}", args, "获取手机验证码")
        }
        // canStart returns the phone input's validate() result, so the countdown is tied to a
        // well-formed phone number.
        sendCodeButton.canStart = {
            ui.owner.inputPhone.validate()
        }
        // When the countdown ends, the phone input is switched to mode 2.
        sendCodeButton.onCountdownEnd = {
            ui.owner.inputPhone.setMode(2)
        }
        sendCodeButton.setTextSize(13f)
        sendCodeButton.textColorResource = R.color.colorPrimary
        AnkoInternals.addView(codeRow, sendCodeButton)
        // The button has a fixed size of 105 by 38dp, sits 12dp right of the code input and is
        // aligned to the top of the row.
        val buttonWidth: Int = codeRow.getContext().dip(105)
        val buttonHeight: Int = codeRow.dip(38)
        val buttonParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(buttonWidth, buttonHeight)
        buttonParams.leftMargin = codeRow.dip(12)
        buttonParams.gravity = Gravity.TOP
        sendCodeButton.setLayoutParams(buttonParams)
        AnkoInternals.addView(layout, codeRow)
        val codeRowParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        codeRowParams.topMargin = layout.dip(7)
        codeRow.setLayoutParams(codeRowParams)

        val agreementRow: _LinearLayout = _LinearLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // INVISIBLE rather than GONE: the agreement row is not shown but still takes up its
        // height, so the views below keep their positions.
        agreementRow.setVisibility(View.INVISIBLE)
        val agreeBox: CheckBox = CheckBox(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(agreementRow), 0))
        agreeBox.setTextSize(10f)
        agreeBox.textColorResource = R.color.color_a5a7a8
        // A custom drawable replaces the platform checkbox graphic, and the 20dp layout height
        // below fixes the checkbox's height.
        agreeBox.setButtonDrawable(R.drawable.checkbox_bg)
        agreeBox.setText("同意并遵守")
        AnkoInternals.addView(agreementRow, agreeBox)
        val boxHeight: Int = agreementRow.dip(20)
        agreeBox.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, boxHeight))
        val agreementText: TextView = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(agreementRow), 0))
        agreementText.setTextSize(10f)
        agreementText.textColorResource = R.color.colorPrimary
        agreementText.setText("《用户注册服务协议》")
        AnkoInternals.addView(agreementRow, agreementText)
        AnkoInternals.addView(layout, agreementRow)
        val agreementParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        agreementParams.gravity = Gravity.CENTER_HORIZONTAL
        agreementParams.topMargin = layout.dip(0)
        agreementRow.setLayoutParams(agreementParams)

        val commitBtn: QmuiLoadingButton = QmuiLoadingButton(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        commitBtn.updateLabel("注 册")
        commitBtn.updateLoadingBar()
        commitBtn.setOnBtnClickListener {
            val fragment: RegisterFragment = ui.owner
            // The && chain short-circuits in field order. After the first input that fails, the
            // later validate() calls are skipped and nothing is sent.
            val isValid: Boolean = fragment.inputUserName.validate() && fragment.inputPwd.validate() &&
                    fragment.inputPwdAgain.validate() && fragment.inputPhone.validate() && fragment.inputCode.validate()
            if (isValid) {
                val requestBody: HashMap<String, String> = HashMap()
                // Sign parameters go into the map first. If addSignParams used any of the four
                // form keys, the form values written after it would replace them.
                addSignParams(requestBody, fragment.requireContext())
                requestBody["UserName"] = fragment.inputUserName.getText()
                // The password is sent as encodeBase64Utf8 of its text. The confirmation field is
                // only validated and is never sent.
                requestBody["UserPwdHash"] = encodeBase64Utf8(fragment.inputPwd.getText())
                requestBody["Phone"] = fragment.inputPhone.getText()
                requestBody["PhoneVerifyCode"] = fragment.inputCode.getText()
                // Mode 1 is set before posting, and RegisterResultHandler sets mode 0 when the
                // result arrives, so the button holds mode 1 while the request is in flight.
                fragment.commitBtn.setMode(1)
                // The URL uses ServerUrls.host and ServerUrls.apiPort, and each is replaced by a
                // fixed default when its string is empty. For example, a set host with an empty
                // port still gets the default port appended after a colon.
                HttpClient.post(
                        "https://${if (ServerUrls.host.length > 0) ServerUrls.host else "203.0.113.10"}${if (ServerUrls.apiPort.length > 0) ":" + ServerUrls.apiPort else ":48086"}/user/signUp/2?nodeId=${AccountSession.nodeId}",
                        requestBody, "企业注册", callback = RegisterResultHandler(fragment))
            }
        }
        AnkoInternals.addView(layout, commitBtn)
        val commitHeight: Int = layout.getContext().dip(33)
        val commitParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, commitHeight)
        // The 94dp top margin leaves a wide gap between the invisible agreement row and the
        // 33dp-high submit button.
        commitParams.topMargin = layout.dip(94)
        commitBtn.setLayoutParams(commitParams)
        // This must be stored on the fragment because RegisterResultHandler resets the button
        // through fragment.commitBtn.
        ui.owner.commitBtn = commitBtn

        AnkoInternals.addView(viewManager, layout)
        return layout
    }
}
