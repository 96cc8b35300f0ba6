/*
 * Builds the home page layout in code with Anko for an FgHome owner. The root is a window-inset
 * layout holding a content container, a two-tab bottom bar and a round scan button over the bar.
 * The icon and text views of each tab are stored on the owner, and tapping a tab calls the owner's
 * switchTab with that tab's PageType. Tapping the scan button stores a new ScanKitLauncher on the
 * page as its permissionHelper, then requests camera and media permissions through it with request
 * code 110.
 */
package app.cert

import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.sign.PermissionRequester
import app.sign.ScanKitLauncher
import app.ui.BaseFragment
import app.ui.LoggablePage
import app.ui.PageType
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout

class FgHomeUI : LoggablePage<FgHome> {
    override fun createView(ui: AnkoContext<FgHome>): View {
        with(ui) {
            // Theme 0 applies no extra theme. Children of this frame are drawn in the order they
            // are added, so the scan button, added last, sits on top of the tab bar.
            ankoView({ QMUIWindowInsetLayout(it) }, 0) {
                //设置根布局背景
                setBackgroundResource(R.drawable.ic_bg_home)
                frameLayout {
                    // No reference to this container is kept, so the fixed id 103 is the only way
                    // to reach it. Its bottom margin equals the bar height, which keeps its
                    // content clear of the bar.
                    id = 103
                }.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent).apply {
                    //底部包含底部菜单
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.home_tab_height)
                }

                linearLayout {
                    //背景色
                    backgroundColorResource = R.color.qmui_config_color_white
                    // Each tab gets width 0 and weight 1 in its lparams, so the two tabs split the
                    // bar's width evenly.
                    verticalLayout {
                        //图标View保存
                        ui.owner.firstIcon = imageView {
                            //设置图标
                            setImageResource(R.mipmap.icon_shouye_first)
                        }.lparams(dip(20), dip(20)) {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = dip(5)
                        }

                        //文字保存
                        ui.owner.firstText = textView {
                            //图标下标文字
                            textColorResource = R.color.colorPrimary
                            // The first tab's label starts in colorPrimary and the second tab's in
                            // color_a5a7a8, so the first tab looks selected before any switchTab
                            // call.
                            textSize = 12f
                            text = "首页"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                        //点击事件触发，切换菜单
                        onClick {
                            ui.owner.switchTab(PageType.FG_FIRST)
                        }
                    }.lparams(0, wrapContent, 1f) {
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    verticalLayout {
                        //保存图片View
                        ui.owner.mineIcon = imageView {
                            //设置底部图标
                            setImageResource(R.mipmap.icon_wode_first)
                        }.lparams(dip(20), dip(20)) {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = dip(5)
                        }

                        //保存图标下文字
                        ui.owner.mineText = textView {
                            //设置底部文字
                            textColorResource = R.color.color_a5a7a8
                            textSize = 12f
                            text = "我的"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                        //切换显示
                        onClick {
                            // Both tabs only call switchTab, so any change to how a tab looks or
                            // what it shows happens in the owner.
                            ui.owner.switchTab(PageType.FG_MINE)
                        }
                    }.lparams(0, wrapContent, 1f) {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.layoutParams = FrameLayout.LayoutParams(matchParent, resources.getDimensionPixelSize(R.dimen.home_tab_height)).apply {
                    // The bar uses the same home_tab_height as the container's bottom margin, so
                    // the two meet without overlapping.
                    gravity = Gravity.BOTTOM
                }

                //扫码
                frameLayout {
                    //设置padding
                    val more = dip(8)
                    // With 8dp of padding on each side, the white circle background shows as a
                    // ring around the 56dp icon.
                    setPadding(more, more, more, more)
                    setBackgroundResource(R.drawable.circle360_white_bg)

                    imageView {
                        setImageResource(R.mipmap.icon_saoma_first)
                    }.lparams(dip(56), dip(56)) {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        bottomMargin = dip(5)
                    }
                    onClick {
                        //判定权限
                        val page: BaseFragment = ui.owner
                        // A new launcher is made on every tap and assigned to
                        // page.permissionHelper before the request, replacing any launcher from an
                        // earlier tap. The same code 110 goes to both the constructor and
                        // request().
                        val permissionHelper: PermissionRequester = ScanKitLauncher(page, 110)
                        page.permissionHelper = permissionHelper
                        // S_V2 is API 32. Up to that level, storage read and write permissions are
                        // asked for. From API 33 on, the split READ_MEDIA_IMAGES, VIDEO and AUDIO
                        // permissions are asked for instead.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                            permissionHelper.request(
                                arrayOf(
                                    "android.permission.CAMERA",
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE"
                                ), 110
                            )
                        } else {
                            permissionHelper.request(
                                arrayOf(
                                    "android.permission.CAMERA",
                                    "android.permission.READ_MEDIA_IMAGES",
                                    "android.permission.READ_MEDIA_VIDEO",
                                    "android.permission.READ_MEDIA_AUDIO"
                                ), 110
                            )
                        }
                    }
                }.layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
            }
        }
        // ui.view is the inset layout built above, because it is the view added directly to the
        // AnkoContext.
        return ui.view
    }
}
