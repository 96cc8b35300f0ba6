/*
 * Builds the reset form's views and sends it. Each input is stored in a PasswordResetFragment
 * field so other checks can read it: the confirm field compares against newPasswordInput, and the
 * countdown button checks inputPhone before a code is requested. The submit button runs all four
 * checks in order and signs the params with addSignParams. It then posts to the account-set URL
 * for the current AccountSession node, and PasswordResetResultHandler handles the reply.
 */
package app.account2

import android.text.InputType
import android.view.Gravity
import android.view.View
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.CryptoUtils
import app.sign.HttpClient
import app.sign.addSignParams
import app.sign.encodeBase64Utf8
import app.sign.showViewToast
import app.ui.CoordinatorBasePage
import app.ui2.AkaiLoginRegisterInputLayout
import app.ui2.CountdownButton
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.AnkoContext

/**
 * The password reset form: phone, the verify code sent to it, and the new password twice. The platform
 * sets the new password of the account registered with that phone (toDoWhat 1).
 */
class PasswordResetUI : CoordinatorBasePage<PasswordResetFragment>() {
    override fun createContent(scope: AnkoContext<out PasswordResetFragment>, coordinator: _CoordinatorLayout): View = coordinator.verticalLayout {
        val owner = scope.owner
        setPadding(dip(24), dip(31), dip(24), dip(31))
        owner.inputPhone = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
            setup(R.mipmap.icon_shouji_per_sign_up, R.mipmap.icon_shouji_per_sign_up, "请输入您的手机号", "手机号码格式不正确") {
                CryptoUtils.isPhoneNumber(it)
            }
            setInputType(InputType.TYPE_CLASS_NUMBER)
        }.lparams(matchParent, wrapContent)
        linearLayout {
            owner.inputCode = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
                // Only the length is checked here; the number input type limits the keyboard to
                // digits.
                setup(R.mipmap.icon_yanzhengma_per_sign_up, R.mipmap.icon_yanzhengma_per_sign_up, "请输入验证码", "6位数字") { it.length == 6 }
                setInputType(InputType.TYPE_CLASS_NUMBER)
            }.lparams(0, wrapContent, 1f)
            ankoView({ CountdownButton(it) }, 0) {
                setup("获取验证码") {
                    // The toast appears before the request is sent, not on its reply.
                    showViewToast("验证码已发送", 2)
                    // This request carries just the phone, without addSignParams, unlike the final
                    // submit.
                    val params = mapOf("TargetAddress" to owner.inputPhone.getText())
                    HttpClient.post(ServerUrls.sendVerifyCodeUrl + "/2?nodeId=${AccountSession.nodeId}", params, "获取手机验证码")
                }
                // Pairs a check that inputPhone validates with a step that sets inputPhone to mode
                // 2.
                setCallbacks({ owner.inputPhone.validate() }, { owner.inputPhone.setMode(2) })
                setTextSize(13f)
                textColorResource = R.color.colorPrimary
            }.lparams(dip(105), dip(38)) {
                leftMargin = dip(12)
                // TOP holds the button at the row's top edge instead of centring it beside the
                // input.
                gravity = Gravity.TOP
            }
        }.lparams(matchParent, wrapContent) { topMargin = dip(7) }
        owner.newPasswordInput = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
            setup(R.mipmap.icon_mima_per_sign_up, R.mipmap.icon_mima_per_sign_up, "请设置新的登录密码", "最短6位", 1) {
                CryptoUtils.isPasswordValid(it)
            }
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }.lparams(matchParent, wrapContent) { topMargin = dip(7) }
        owner.confirmPasswordInput = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
            setup(R.mipmap.icon_mima_per_sign_up, R.mipmap.icon_mima_per_sign_up, "请再次输入新的登录密码", "两次输入的密码不一致") {
                // The new password is read each time this check runs, so editing it after
                // confirming fails the next check. For example, "abc123" twice passes, but then
                // changing the new one to "abc124" fails at submit.
                it == owner.newPasswordInput.getText()
            }
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }.lparams(matchParent, wrapContent) { topMargin = dip(7) }
        owner.commitBtn = ankoView({ views.QmuiLoadingButton(it) }, 0) {
            updateLabel("确认重置")
            updateLoadingBar()
            setOnBtnClickListener {
                // The && chain stops at the first failing field, so fields after it are not
                // checked on that click.
                if (owner.inputPhone.validate() && owner.inputCode.validate() &&
                    owner.newPasswordInput.validate() && owner.confirmPasswordInput.validate()
                ) {
                    val params = HashMap<String, String>()
                    // Sign params go in first, then the four form fields are written into the same
                    // map.
                    addSignParams(params, owner.requireContext())
                    params["Phone"] = owner.inputPhone.getText()
                    params["PhoneVerifyCode"] = owner.inputCode.getText()
                    // The same encodeBase64Utf8 form as the login's UserPwdHash, so the new
                    // password is sent the way a later login will send it.
                    params["NewUserPwdHash"] = encodeBase64Utf8(owner.newPasswordInput.getText())
                    params["toDoWhat"] = "1"
                    // The button enters mode 1 only after every field has passed.
                    setMode(1)
                    HttpClient.post(
                        "${ServerUrls.ApiBaseUrl}/user/accountInfo/set/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}",
                        params, "重置密码", callback = PasswordResetResultHandler(owner)
                    )
                }
            }
        }.lparams(matchParent, dip(33)) { topMargin = dip(94) }
    }
}
