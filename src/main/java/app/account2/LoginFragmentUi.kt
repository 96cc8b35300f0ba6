/*
 * Builds the login page's views with Anko and stores each input widget in a field of the owning
 * LoginFragment, so the click handlers and other classes can reach it later. For example,
 * NodeInfoFetcher writes the picked node into selectAccountSource. The picker starts on the node
 * kept in AccountSession and copies it into the fragment's pending fields. The button posts the
 * user name and the encodeBase64Utf8 form of the password to the challenge URL for that node, and
 * LoginChallengeCallback handles the reply.
 */
package app.account2

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.CryptoUtils
import app.sign.HttpClient
import app.sign.encodeBase64Utf8
import app.ui.FramePage
import app.ui2.AkaiLoginRegisterInputLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.AnkoContext
import views.LoginRegisterInputLayoutV1
import views.QmuiLoadingButton

/**
 * The login page: the account source (node) picker, user name, password, the login button, and the
 * links to sign-up and password reset. Login first asks the platform for a challenge; LoginChallengeCallback
 * logs in with it, or with the plain form when the platform refuses.
 */
class LoginFragmentUi : FramePage<LoginFragment>() {
    /**
     * The view returned is the vertical layout just added to frame; the children below are stacked
     * inside it in the order they are created.
     */
    override fun createContent(scope: AnkoContext<out LoginFragment>, frame: FrameLayout): View = frame.verticalLayout {
        val owner = scope.owner
        setPadding(dip(24), dip(72), dip(24), 0)
        imageView { setImageResource(R.drawable.ic_app_logo) }.lparams(dip(72), dip(72)) {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dip(40)
        }
        // In select mode the edit text is hidden and selectTv shown, so this field only gets text
        // through setText from code, never from typing; isValid passes once a node name is set.
        owner.selectAccountSource = ankoView({ LoginRegisterInputLayoutV1(it) }, 0) {
            normalIconRes = R.mipmap.icon_zhxx_mine
            errorIconRes = R.mipmap.icon_zhxx_mine
            selectMode = true
            editText.visibility = View.GONE
            selectTv.visibility = View.VISIBLE
            selectTv.hint = "请选择账户来源"
            errorText.text = "请选择账户来源"
            isValid = { it.isNotEmpty() }
            // the node of the last login
            owner.pendingNodeId = AccountSession.nodeId
            // The pending id and name start equal to AccountSession's, so the page has a node even
            // if the picker is never opened.
            owner.pendingNodeName = AccountSession.nodeName
            setText(AccountSession.nodeName)
            setMode(0)
        }.lparams(matchParent, wrapContent)
        owner.inputUserName = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
            // The trailing lambda is the field's check; it gets the typed text and returns whether
            // it passes.
            setup(R.mipmap.icon_yonghu_sign_up, R.mipmap.icon_yonghu_sign_up, "请输入用户名", "最长32位，最短4位") {
                CryptoUtils.isNameLengthValid(it)
            }
        }.lparams(matchParent, wrapContent) { topMargin = dip(7) }
        owner.inputPwd = ankoView({ AkaiLoginRegisterInputLayout(it) }, 0) {
            setup(R.mipmap.icon_mima_sign_up, R.mipmap.icon_mima_sign_up, "请输入登录密码", "最短6位") {
                CryptoUtils.isPasswordValid(it)
            }
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }.lparams(matchParent, wrapContent) { topMargin = dip(7) }
        owner.commitBtn = ankoView({ QmuiLoadingButton(it) }, 0) {
            updateLabel("登 录")
            updateLoadingBar()
            // The params map is both the request body and the callback's argument, so
            // LoginChallengeCallback can reuse the same user name and hash for the next step.
            setOnBtnClickListener {
                val params = HashMap<String, String>()
                params["UserName"] = owner.inputUserName.getText()
                params["UserPwdHash"] = encodeBase64Utf8(owner.inputPwd.getText())
                // Mode 1 is set before the request; only a result handler brings the button back,
                // as SignUpResponseHandler does with setMode(0).
                setMode(1)
                // The node id is read from AccountSession when the button is clicked, so a node
                // picked in NodeInfoFetcher applies. That class also writes the pick to
                // AccountSession, e.g. node 3 gives ".../user/getRandom/<clientType>?nodeId=3".
                HttpClient.post(
                    "${ServerUrls.ApiBaseUrl}/user/getRandom/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}",
                    params, "获取随机数", callback = LoginChallengeCallback(owner, params)
                )
            }
        }.lparams(matchParent, dip(33)) { topMargin = dip(60) }
        linearLayout {
            topPadding = dip(16)
            textView("注册账号") {
                textColorResource = R.color.colorPrimary
                onClick { owner.startFragment(RegisterTypeFragment()) }
            }.lparams(0, wrapContent, 1f)
            textView("忘记密码") {
                textColorResource = R.color.color_666666
                onClick { owner.startFragment(PasswordResetFragment()) }
            }
        }.lparams(matchParent, wrapContent)
    }
}
