/*
 * Builds the read-only user info page: five rows from AccountSession (user name, account type,
 * phone, registration time and status) separated by dividers, followed by a cancel-account button.
 * Each value label is stored on the UserInfoFragment so it can be changed after construction.
 * Session values are read once, when the content is built, so later session changes show only
 * through those stored views. The button opens CancelAccountFragment only when requireLogin
 * returns true, and it is hidden when ClientFlags.isAppSdk is set.
 */
package account

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.account.AccountSession
import app.account.ClientFlags
import app.sign.createSeparator
import app.sign.requireLogin
import app.ui.CoordinatorBasePage
import views.QmuiLoadingButton
import app.ui2.ItemWithInfoLayout
import org.jetbrains.anko.design._CoordinatorLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class UserInfoPageFactory : CoordinatorBasePage<UserInfoFragment>() {
    override fun createContent(
        ui: AnkoContext<UserInfoFragment>,
        viewManager: _CoordinatorLayout
    ): View = viewManager.verticalLayout {
        // Every row follows the same pattern: a label head with no image or arrow, a centered grey
        // value text, and full-width layout params.
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "用户名", showHeadImage = false, showArrow = false) {
                it.textView {
                    gravity = Gravity.CENTER
                    text = AccountSession.userName
                    // Kept on the fragment so the shown name can be updated without rebuilding the
                    // page.
                    ui.owner.userName = this
                    textSize = 12f
                    textColorResource = R.color.color_a5a7a8
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "用户类型", showHeadImage = false, showArrow = false) {
                val accountTypeName = AccountSession.accountTypeName
                it.textView {
                    gravity = Gravity.CENTER
                    text = accountTypeName
                    ui.owner.userType = this
                    textSize = 12f
                    textColorResource = R.color.color_a5a7a8
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "手机号", showHeadImage = false, showArrow = false) {
                //用户手机号
                val phone = AccountSession.phone
                it.textView {
                    gravity = Gravity.CENTER
                    text = phone
                    ui.owner.userPhone = this
                    textSize = 12f
                    textColorResource = R.color.color_a5a7a8
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "注册时间", showHeadImage = false, showArrow = false) {
                // Swaps the T separator for a space and drops everything from the first dot on;
                // for example, "dayTtime.fraction" becomes "day time", while a value with no dot
                // keeps its full text after the swap.
                val insertTime: CharSequence = AccountSession.insertTime.replace("T", " ").split(".")[0]
                it.textView {
                    gravity = Gravity.CENTER
                    text = insertTime
                    ui.owner.userRegisterTime = this
                    textSize = 12f
                    textColorResource = R.color.color_a5a7a8
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "状态", showHeadImage = false, showArrow = false) {
                val statusText = AccountSession.accountStatusLabel
                it.textView {
                    gravity = Gravity.CENTER
                    text = statusText
                    ui.owner.userStatus = this
                    textSize = 12f
                    textColorResource = R.color.color_a5a7a8
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::QmuiLoadingButton, 0) {
            updateLabel("注销账号")
            setOnBtnClickListener {
                // When requireLogin returns false, nothing is started from this click.
                if (ui.owner.requireLogin())
                    ui.owner.startFragment(CancelAccountFragment())
            }
            // GONE rather than INVISIBLE, so the hidden button also takes no space and
            // cancellation cannot be reached from this page.
            visibility = if (ClientFlags.isAppSdk) View.GONE else View.VISIBLE
        }.lparams(matchParent, dip(33)) {
            topMargin = dip(28)
            bottomMargin = dip(28)
            leftMargin = dip(24)
            rightMargin = dip(24)
        }
    }
}
