/*
 * Builds the "mine" page as one Anko vertical layout: a colored header holding an avatar and a
 * name label, then four clickable rows with separators between them. While it builds, it stores
 * the avatar view, the name TextView and the account-type TextView into fields of the owning
 * MineFragment, so the fragment can refresh them later without rebuilding the layout. Every click
 * goes through owner.navigateTo. The account-info and real-name rows first call
 * requireLoginWithDefaults and navigate only when it returns true.
 */
package app.cert

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import account.AboutUsFragment
import app.account.AccountSession
import app.account2.LoginFragment
import account.MineSettingFragment
import account.RealNameInfoFragment
import account.UserInfoFragment
import app.sign.createSeparator
import app.sign.requireLoginWithDefaults
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design._CoordinatorLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView

class MineViewFactory : CoordinatorBasePage<MineFragment>() {
    override fun createContent(ui: AnkoContext<out MineFragment>, viewManager: _CoordinatorLayout): View {
        return viewManager.verticalLayout {
            relativeLayout {
                backgroundColorResource = R.color.colorPrimary

                verticalLayout {
                    // The avatar is kept on the owner for later updates. It is drawn as a
                    // borderless circle and shows the default mipmap until something replaces it.
                    ui.owner.userHeadPic = ankoView({ QMUIRadiusImageView(it) }, theme = 0) {
                        isCircle = true
                        borderWidth = 0
                        setImageResource(R.mipmap.icon_logn_mine)
                    }.lparams {
                        width = dip(49)
                        height = dip(49)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    ui.owner.userNameTv = textView {
                        padding = dip(7)
                        // A name is shown only when accountId is nonzero and token is non-empty.
                        // Nickname is preferred, and userName is used when the nickname is empty.
                        // For example, accountId=5 with a token and an empty nickname shows
                        // userName, while accountId=0 shows the login label. The text is computed
                        // once, at build time.
                        text = if (AccountSession.accountId != 0L && AccountSession.token.isNotEmpty()) {
                            if (AccountSession.nickname.isNotEmpty()) AccountSession.nickname else AccountSession.userName
                        } else "登 录"
                        textSize = 14f
                        textColorResource = R.color.colorWhite
                        gravity = Gravity.CENTER
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = dip(6)
                    }

                    // The listener sits on the inner column, so tapping the avatar or the name
                    // opens LoginFragment whatever the current login state is.
                    onClick {
                        ui.owner.navigateTo(LoginFragment())
                    }
                }.lparams {
                    // Centers the avatar and name column horizontally, 62dp below the top of the
                    // 173dp header.
                    centerHorizontally()
                    topMargin = dip(62)
                }
            }.lparams {
                width = matchParent
                height = dip(173)
            }

            ankoView({ ItemWithInfoLayout(it) }, theme = 0) {
                setHead(R.mipmap.icon_zhxx_mine, "账号信息")
                setOnAkaiClick {
                    // Navigates only when the login check passes. Otherwise it does nothing here,
                    // and any prompting is left to requireLoginWithDefaults.
                    if (ui.owner.requireLoginWithDefaults()) {
                        ui.owner.navigateTo(UserInfoFragment())
                    }
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            createSeparator()

            ankoView({ ItemWithInfoLayout(it) }, theme = 0) {
                // setHead's trailing lambda receives the row's container as it, so the
                // account-type label can be added inside the row. The label is kept on the owner
                // as accountType, and it starts with the session's current accountTypeName.
                setHead(R.mipmap.icon_zhsm_mine, "账号实名信息") {
                    ui.owner.accountType = it.textView {
                        textSize = 12f
                        textColorResource = R.color.color_a5a7a8
                        text = AccountSession.accountTypeName
                    }.apply {
                        // The params are built as LinearLayout.LayoutParams, so the
                        // vertical-centering gravity takes effect when the container passed in is
                        // a LinearLayout.
                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    }
                }
                setOnAkaiClick {
                    if (ui.owner.requireLoginWithDefaults()) {
                        ui.owner.navigateTo(RealNameInfoFragment())
                    }
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            createSeparator()

            ankoView({ ItemWithInfoLayout(it) }, theme = 0) {
                setHead(R.mipmap.icon_shezhi_mine, "设置")
                // The settings row and the about row navigate without any login check.
                setOnAkaiClick {
                    ui.owner.navigateTo(MineSettingFragment())
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            createSeparator()

            ankoView({ ItemWithInfoLayout(it) }, theme = 0) {
                setHead(R.mipmap.icon_gywm_mine, "关于我们")
                setOnAkaiClick {
                    ui.owner.navigateTo(AboutUsFragment())
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            // A separator also follows the last row, so the list ends with a divider.
            createSeparator()
        }
    }
}
