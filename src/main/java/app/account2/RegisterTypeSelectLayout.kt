/*
 * Builds the page for choosing a registration type, all inside one RelativeLayout: a prompt at the
 * top, two tappable icon-and-label columns, and a back-to-login link at the bottom. Tapping the
 * left column starts RegisterPersonFragment, the right column starts RegisterFragment, and the
 * link pops the back stack, all through the owning RegisterTypeFragment. The finished root gets a
 * top margin of the status bar height plus the top bar height.
 */
package app.account2

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import app.ui.FramePage
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class RegisterTypeSelectLayout : FramePage<RegisterTypeFragment>() {
    /**
     * Returns the RelativeLayout root after giving it new FrameLayout params, so the returned view
     * is already a child of layout and already offset.
     */
    override fun createContent(ui: AnkoContext<out RegisterTypeFragment>, layout: FrameLayout): View {
        // Anko adds this RelativeLayout to layout as soon as it is built. Its padding keeps every
        // child 64dp from each side, 58dp from the top and 71dp from the bottom.
        val root = layout.relativeLayout {
            topPadding = dip(58)
            bottomPadding = dip(71)
            leftPadding = dip(64)
            rightPadding = dip(64)
            textView {
                setTextSize(15f)
                textColorResource = R.color.color_666666
                setText("请选择注册身份")
            }.lparams(wrapContent, wrapContent) {
                centerHorizontally()
                alignParentTop()
            }
            // This row matches the parent width, so the start-aligned and end-aligned columns are
            // pushed to opposite edges inside the 64dp side padding. Its 57dp margin is measured
            // from the padded top, not from the prompt.
            relativeLayout {
                verticalLayout {
                    imageView {
                        setImageResource(R.mipmap.icon_geren_sign_up)
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    textView {
                        setTextSize(12f)
                        textColorResource = R.color.color_666666
                        setText("个人注册")
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = dip(11)
                    }
                    // The listener is on the whole column, so a tap on either the icon or the
                    // label starts the personal registration page.
                    onClick {
                        ui.owner.startFragment(RegisterPersonFragment())
                    }
                }.lparams(wrapContent, wrapContent) {
                    alignParentStart()
                }
                verticalLayout {
                    imageView {
                        setImageResource(R.mipmap.icon_qiye_sign_up)
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    textView {
                        setTextSize(12f)
                        textColorResource = R.color.color_666666
                        setText("企业注册")
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = dip(11)
                    }
                    onClick {
                        ui.owner.startFragment(RegisterFragment())
                    }
                }.lparams(wrapContent, wrapContent) {
                    alignParentEnd()
                }
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(57)
            }
            // This link is anchored to the bottom padding edge. Its own padding leaves room around
            // the text for the background image.
            textView {
                topPadding = dip(13)
                bottomPadding = dip(13)
                leftPadding = dip(21)
                rightPadding = dip(21)

                setTextSize(12f)
                textColorResource = R.color.colorPrimary
                setBackgroundResource(R.mipmap.icon_yzm_sign_up)
                // This pops the owner's back stack rather than opening a new login page.
                onClick {
                    ui.owner.popBackStack()
                }
                setText("已注册 去登录 >>")
            }.lparams(wrapContent, wrapContent) {
                centerHorizontally()
                alignParentBottom()
            }
        }
        // 内容位于状态栏和顶部栏下方
        val params = FrameLayout.LayoutParams(matchParent, matchParent)
        val topBarHeight = layout.resources.getDimensionPixelSize(R.dimen.common_akai_topbar_height)
        // Both values are pixels, so they add directly. For example, a 24px status bar and a 48px
        // top bar give a 72px top margin.
        params.topMargin = QMUIStatusBarHelper.getStatusbarHeight(ui.ctx) + topBarHeight
        // This replaces the params Anko assigned when it added root to layout, so the margin takes
        // effect as a FrameLayout margin.
        root.layoutParams = params
        return root
    }

}
