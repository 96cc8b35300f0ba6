/*
 * Builds the about page as one vertical Anko layout: logo, app name, version line, vendor name,
 * four link or action rows, a hidden progress bar and a hidden test-page row. Row clicks run
 * against ui.owner, the AboutUsFragment, to open web or asset pages, start a version check
 * answered by VersionCheckHandler, or ask for a test password. The progress bar and test row are
 * stored into the fragment's lateinit fields, so createContent must run before the fragment's
 * onResume reads testPage. Taps on the version text raise ClientFlags.attemptCount, which the
 * fragment checks to reveal the test row.
 */
package account

import android.text.InputType
import android.view.Gravity
import android.view.View
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.CryptoUtils
import app.sign.HexUtil
import app.sign.HttpClient
import app.sign.buildConfirmDialog
import app.sign.createLoadingDialog
import app.sign.createSeparator
import app.sign.openWebLink
import app.sign.showFragmentToast
import app.test.ScanFragment
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.widget.QMUIProgressBar
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.info
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AboutUsUi : CoordinatorBasePage<AboutUsFragment>() {
    override fun createContent(ui: AnkoContext<AboutUsFragment>, viewManager: org.jetbrains.anko.design._CoordinatorLayout): View {

        return viewManager.verticalLayout {
                imageView {
                    setImageResource(R.drawable.ic_app_logo)
                }.lparams{
                    width = dip(65)
                    height = dip(65)
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(54)
                }
                textView(text = R.string.app_name) {
                    textSize = 16f
                    textColorResource = R.color.colorPrimary
                    setGravity(Gravity.CENTER)
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(10)
                }
                textView(text = "软盾密钥协同系统（Andorid密码模块）：v1.0.0") {
                    textSize = 14f
                    textColorResource = R.color.colorPrimary
                    setGravity(Gravity.CENTER)

                    // each tap counts towards revealing the test page entry
                    onClick {
                        ClientFlags.attemptCount++
                    }
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(5)
                }
                // An empty companyName falls back to a fixed vendor label; any other value is
                // shown as it is.
                val typeName = if(AccountSession.companyName == ""){
                    "示例安全服务商"
                }else{
                    AccountSession.companyName
                }

                textView(text =typeName){
                    textSize = 12f
                    textColorResource = R.color.colorPrimary
                    setGravity(Gravity.CENTER)
                }.lparams{
                    width = wrapContent
                    height = wrapContent
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(5)
                    // The bottom margin matches the logo's top margin and sets the header block
                    // apart from the rows below.
                    bottomMargin = dip(54)
                }

                // The 0 passed to ankoView is the theme argument, so the row gets no extra theme.
                ankoView({ ItemWithInfoLayout(it) }, 0) {
                    setHead(
                        R.mipmap.icon_wangzhan_aboutus,
                        "官方网站",
                        true
                    )
                    // Opens the vendor site without a header bar, unlike the two bundled pages
                    // below, which pass showHeader = true.
                    setOnAkaiClick {
                        openWebLink(ui.owner, "http://www.vendor.example", "示例安全服务商", showHeader = false)
                    }
                }.lparams(matchParent, wrapContent)
                ankoView({ ItemWithInfoLayout(it) }, 0) {
                    setHead(
                        R.drawable.ic_service_agreement,
                        "服务协议",
                        true
                    )
                    setOnAkaiClick {
                        // Loads a page bundled in the app's assets rather than a remote address.
                        openWebLink(ui.owner, "file:///android_asset/indexAPP/ServiceAgreement.html", "服务协议", showHeader = true)
                    }
                }.lparams(matchParent, wrapContent)
                ankoView({ ItemWithInfoLayout(it) }, 0) {
                    setHead(
                        R.drawable.ic_yinsi_agreement,
                        "隐私政策",
                        true
                    )
                    setOnAkaiClick {
                        openWebLink(ui.owner, "file:///android_asset/indexAPP/PrivacyAgreement.html", "隐私政策", showHeader = true)

                    }
                }.lparams(matchParent, wrapContent)
                ankoView({ ItemWithInfoLayout(it) }, 0) {
                    setHead(
                        R.drawable.ic_new,
                        "检查新版本",
                        true
                    )
                    setOnAkaiClick {
                        // run makes the fragment the receiver, so requireContext and the this
                        // passed to VersionCheckHandler refer to AboutUsFragment, not the row
                        // view.
                        ui.owner.run {
                            val loadingDialog = createLoadingDialog(
                                this.requireContext()
                            )
                            if (!loadingDialog.isShowing) {
                                loadingDialog.show()
                            }

                            // The address is ServerUrls.baseUrl plus a fixed path ending in
                            // android; the loading dialog goes to VersionCheckHandler with the
                            // fragment, and nothing in this block dismisses it.
                            HttpClient.get(
                                ServerUrls.baseUrl + "/web/action/selectLastClientInfo/android",
                                null, "最新版本",
                                callback = VersionCheckHandler(loadingDialog, this)
                            )

                        }
                    }
                }.lparams(matchParent, wrapContent)
                // The bar is created hidden and its reference handed to the fragment, which
                // exposes it as qmuiProgressBar; nothing on this page makes it visible.
                ui.owner.progressView = ankoView({ QMUIProgressBar(it) }, 0) {
                    setType(0)
                    // The first color fills the bar's background track and the second the progress
                    // part.
                    setBarColor(
                        ui.ctx.resources.getColor(R.color.colorWindowBg),
                        ui.ctx.resources.getColor(R.color.colorPrimary)
                    )
                    visibility = View.GONE
                }.lparams(matchParent) {
                    height = dip(10)
                }
                createSeparator()

                // Starts hidden; AboutUsFragment.onResume sets its visibility from ClientFlags, so
                // this GONE holds only until the first resume.
                ui.owner.testPage = ankoView({ ItemWithInfoLayout(it) }, 0) {
                     visibility = View.GONE
                    setHead(
                        R.mipmap.icon_ceshi_aboutus,
                        "进入测试页面",
                        true
                    )
                    setOnAkaiClick {
                        ui.owner.run{
                            buildConfirmDialog(
                                this@run.requireContext(),
                                content = "输入测试密码",
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            ) { editText, qmuiDialog, index ->
                                when(index){
                                    // Index 0 is the first dialog action and only closes the
                                    // dialog; index 1 checks the password, and any other index
                                    // does nothing.
                                    0 ->{
                                        qmuiDialog.dismiss()
                                    }
                                    1 ->{
                                        val myPswd = editText.text.toString()
                                        // The typed text is encoded as UTF-8, hashed with SHA-256
                                        // and hex-encoded, then uppercased so the comparison
                                        // ignores letter case on both sides.
                                        val hashPswd = HexUtil.toHexString2(CryptoUtils.sha256(myPswd.toByteArray())).uppercase()
                                        // Logs the computed digest, not the typed text.
                                        info { "输入的测试密码：$hashPswd" }

                                        val realPassword = "22f789d58d2113eb21e369b06f523501268222384bb804827d4aa08fd7b0730c".uppercase()
                                        if(hashPswd == realPassword){
                                            startFragment(ScanFragment())
                                        }else{
                                            showFragmentToast("密码错误")
                                        }
                                        // The dialog closes after either outcome, including after
                                        // ScanFragment has been started.
                                        qmuiDialog.dismiss()
                                    }
                                }

                            }.show()
                        }

                    }
                }.lparams(matchParent, wrapContent)
                createSeparator()
        }
    }
}
