/*
 * Builds the personal sign-up form as a vertical list inside the page's coordinator layout and
 * wires its two network requests. Each input is created, given two icons, two texts and a
 * validator lambda through setup, then stored on the owning RegisterPersonFragment so the click
 * handlers can read it later. The send-code button posts the phone number once the phone field
 * validates. The submit button validates every field in order, builds signed parameters and posts
 * them to the sign-up endpoint, handing the reply to SignUpResponseHandler. Each child is added to
 * its parent before its layout params are set, and the finished list is added to viewManager last.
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
import app.ui2.AkaiLoginRegisterInputLayout
import views.QmuiLoadingButton
import app.ui2.CountdownButton
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.internals.AnkoInternals
import splash.LayoutFactory
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.dip

class RegisterPersonViewBuilder : CoordinatorBasePage<RegisterPersonFragment>() {

    /**
     * ui.owner is the RegisterPersonFragment whose lateinit fields are assigned here, and the
     * returned view is the same list that is added to viewManager at the end.
     */
    override fun createContent(ui: AnkoContext<out RegisterPersonFragment>, viewManager: _CoordinatorLayout): View {
        return LayoutFactory.createLinearLayout(
            AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(viewManager), 0),
            LinearLayout.VERTICAL
        ).apply {
            // dip converts these dp values to pixels for the current screen density: 24dp on each
            // side and 31dp at the top.
            this.leftPadding = context.dip(24)
            this.rightPadding = context.dip(24)
            this.topPadding = context.dip(31)

            // Username field, validated by CryptoUtils.isNameLengthValid; its second text states
            // the rule of 4 to 32 characters.
            ui.owner.inputUserName = AkaiLoginRegisterInputLayout(
                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
            ).also {
                it.setup(
                    R.mipmap.icon_yonghu_per_sign_up,
                    R.mipmap.icon_yonghu_per_sign_up,
                    "请输入用户名",
                    "最长32位，最短4位"
                ) { name -> CryptoUtils.isNameLengthValid(name) }
                // addView attaches default params; setLayoutParams then replaces them. This first
                // field gets no top margin, and every later row gets 7dp.
                AnkoInternals.addView(this, it)
                it.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            ui.owner.inputPwd = AkaiLoginRegisterInputLayout(
                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
            ).also {
                // Password field, validated by CryptoUtils.isPasswordValid, with a stated minimum
                // of 6 characters. It is the only setup call in this form that passes the extra
                // argument 1.
                it.setup(
                    R.mipmap.icon_mima_per_sign_up,
                    R.mipmap.icon_mima_per_sign_up,
                    "请输入登录密码",
                    "最短6位",
                    1
                ) { password -> CryptoUtils.isPasswordValid(password) }
                // The password variation masks the typed characters and only takes effect combined
                // with TYPE_CLASS_TEXT.
                it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                AnkoInternals.addView(this, it)
                it.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = context.dip(7)
                    }
                )
            }

            ui.owner.inputPwdAgain = AkaiLoginRegisterInputLayout(
                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
            ).also {
                // The lambda reads inputPwd.text each time it runs, so it compares against the
                // password as it is at that moment. For example, "abc123" against "abc124" fails,
                // and the second text says the two entries differ.
                it.setup(
                    R.mipmap.icon_mima_per_sign_up,
                    R.mipmap.icon_mima_per_sign_up,
                    "请再次输入新的登录密码",
                    "两次输入的密码不一致"
                ) { input -> input == ui.owner.inputPwd.text }
                it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                AnkoInternals.addView(this, it)
                it.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = context.dip(7)
                    }
                )
            }

            ui.owner.inputPhone = AkaiLoginRegisterInputLayout(
                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
            ).also {
                // Phone field, checked by CryptoUtils.isPhoneNumber. The same validate() also
                // gates the send-code button below.
                it.setup(
                    R.mipmap.icon_shouji_per_sign_up,
                    R.mipmap.icon_shouji_per_sign_up,
                    "请输入您的手机号",
                    "手机号码格式不正确"
                ) { phone -> CryptoUtils.isPhoneNumber(phone) }
                // A numeric keyboard only limits how digits are typed; whether the number is valid
                // is still decided by the validator.
                it.inputType = InputType.TYPE_CLASS_NUMBER
                AnkoInternals.addView(this, it)
                it.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = context.dip(7)
                    }
                )
            }

            // Verification code input with the send-code button beside it
            _LinearLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).also { codeRow ->
                ui.owner.inputCode = AkaiLoginRegisterInputLayout(
                    AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(codeRow), 0)
                ).also {
                    // The validator checks only that the length is 6, not that the characters are
                    // digits. "123456" and "abcdef" both pass, and "12345" fails.
                    it.setup(
                        R.mipmap.icon_yanzhengma_per_sign_up,
                        R.mipmap.icon_yanzhengma_per_sign_up,
                        "请输入验证码",
                        "6位数字"
                    ) { code -> code.length == 6 }
                    it.inputType = InputType.TYPE_CLASS_NUMBER
                    AnkoInternals.addView(codeRow, it)
                    // Width 0 with weight 1 lets the code field take all of the row's width left
                    // after the 105dp button and its 12dp margin.
                    it.setLayoutParams(
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    )
                }

                // The code field and this button share one horizontal row. The block passed to
                // setup shows a toast and posts the request.
                CountdownButton(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(codeRow), 0)).also { sendCodeBtn ->
                    sendCodeBtn.setup("获取验证码") {
                        // The toast is shown before HttpClient.post is called, and no callback is
                        // passed, so the request's outcome does not affect it.
                        sendCodeBtn.showViewToast("验证码已发送", 2)
                        // The phone number is read when the block runs, not when the button is
                        // built.
                        val params = mapOf(
                            "TargetAddress" to ui.owner.inputPhone.text
                        )

                        // The URL is sendVerifyCodeUrl plus "/2", with the current
                        // AccountSession.nodeId added as a query parameter.
                        val url = ServerUrls.sendVerifyCodeUrl + "/2?nodeId=${AccountSession.nodeId}"
                        HttpClient.post(url, params, "获取手机验证码")
                    }
                    // The phone field's validate() is used as the start condition, so an invalid
                    // number decides whether the countdown may start.
                    sendCodeBtn.canStart = { ui.owner.inputPhone.validate() }
                    // When the countdown ends, the phone field's mode is set to 2.
                    sendCodeBtn.onCountdownEnd = { ui.owner.inputPhone.mode = 2 }
                    sendCodeBtn.setTextSize(13.0f)
                    sendCodeBtn.textColorResource = R.color.colorPrimary
                    AnkoInternals.addView(codeRow, sendCodeBtn)

                    // The button is a fixed 105 x 38 dp with a 12dp gap from the code field. It is
                    // aligned to the top of the row rather than centred vertically.
                    sendCodeBtn.setLayoutParams(
                        LinearLayout.LayoutParams(
                            codeRow.context.dip(105),
                            codeRow.context.dip(38)
                        ).apply {
                            leftMargin = codeRow.context.dip(12)
                            gravity = Gravity.TOP
                        }
                    )
                }

                // The row is added after both of its children are attached, so it sits below the
                // phone field as one unit.
                AnkoInternals.addView(this, codeRow)
                codeRow.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = context.dip(7)
                    }
                )
            }

            // INVISIBLE hides the checkbox and link but still reserves their height, so the submit
            // button's position does not depend on them. The submit handler never reads this
            // checkbox.
            _LinearLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).also { agreementRow ->
                agreementRow.visibility = View.INVISIBLE

                CheckBox(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(agreementRow), 0)).also {
                    it.setTextSize(10.0f)
                    it.textColorResource = R.color.color_a5a7a8
                    it.setButtonDrawable(R.drawable.checkbox_bg)
                    it.text = "同意"
                    AnkoInternals.addView(agreementRow, it)
                    it.setLayoutParams(
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            agreementRow.context.dip(20)
                        )
                    )
                }

                TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(agreementRow), 0)).also {
                    it.setTextSize(10.0f)
                    it.textColorResource = R.color.colorPrimary
                    it.text = "《服务协议》"
                    AnkoInternals.addView(agreementRow, it)
                }

                AnkoInternals.addView(this, agreementRow)
                agreementRow.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = context.dip(0)
                    }
                )
            }

            // Submit button: it is labelled and its loading bar is prepared before the click
            // handler is attached.
            ui.owner.commitBtn = QmuiLoadingButton(
                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
            ).also { button ->
                button.updateLabel("注 册")
                button.updateLoadingBar()

                button.setOnBtnClickListener {
                    val owner = ui.owner
                    // The && chain runs left to right and stops at the first field whose
                    // validate() returns false. With a bad username, for example, the password,
                    // phone and code validators are not called on that click.
                    val valid = owner.inputUserName.validate() && owner.inputPwd.validate() &&
                            owner.inputPwdAgain.validate() && owner.inputPhone.validate() && owner.inputCode.validate()

                    if (valid) {
                        // addSignParams fills the map first, so a form key equal to one of its
                        // keys would overwrite that entry. The confirmation field is validated but
                        // never sent.
                        val params = HashMap<String, String>()
                        params.addSignParams(owner.requireContext())
                        params.put("UserName", owner.inputUserName.text)
                        // UserPwdHash carries the password text passed through encodeBase64Utf8.
                        params.put("UserPwdHash", owner.inputPwd.text.encodeBase64Utf8())
                        params.put("Phone", owner.inputPhone.text)
                        params.put("PhoneVerifyCode", owner.inputCode.text)
                        // mode is set to 1 only after validation passes, so an invalid form leaves
                        // the button unchanged.
                        owner.commitBtn.mode = 1
                        // Use the default server address when no host or port is configured
                        val serverAddress = "https://" +
                                (if (ServerUrls.host.length > 0) ServerUrls.host else "203.0.113.11") +
                                (if (ServerUrls.apiPort.length > 0) ":" + ServerUrls.apiPort else ":48086")
                        // Unlike the send-code URL, this one is built from ServerUrls.host and
                        // ServerUrls.apiPort, each replaced by a built-in default when empty, then
                        // "/user/signUp/1" and the nodeId are appended.
                        val url = serverAddress + "/user/signUp" + "/1?nodeId=${AccountSession.nodeId}"
                        // SignUpResponseHandler receives the owning fragment, giving it access to
                        // the page's fields, including commitBtn.
                        HttpClient.post(url, params, "个人注册", callback = SignUpResponseHandler(owner))
                    }
                }

                AnkoInternals.addView(this, button)
                button.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        context.dip(33)
                    ).apply {
                        // The button is 33dp tall, and the 94dp top margin separates it from the
                        // invisible agreement row.
                        topMargin = context.dip(94)
                    }
                )
            }

            // The list adds itself to viewManager only after all its children are in place.
            AnkoInternals.addView(viewManager, this)
        }
    }

}
