/*
 * Shows the splash layout and decides whether the user must accept the service agreement before
 * moving on. The dialog appears when first setup is detected, or when the stored agreement version
 * is not 2. Declining closes the activity. Accepting stores version 2, and on first setup also the
 * phone app type, then starts a four-second delayed jump to HomeActivity. The two dialog paths and
 * finish share exitRequested and delayJob, so the launch is cancelled once the activity closes.
 */
package com.briralia.sclandroidclient

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import app.ui.BaseActivity
import com.briralia.sclandroidclient.pages.HomeActivity
import com.qmuiteam.qmui.span.QMUITouchableSpan
import app.account.ClientFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity
import splash.SplashPageFactory
import app.sign.showDialog
import util.startWebExplorerActivity

class AkaiLauncherActivity : BaseActivity() {

    /**
     * Set by either dialog button before it acts, so the extra callback given to showDialog only
     * finishes the activity when no button has already handled the choice.
     */
    private var exitRequested = false
    /**
     * Holds the pending delayed launch so finish can cancel it.
     */
    private var delayJob: Job? = null

    override fun fragmentContainerId(): Int {
        return 102
    }

    override fun finish() {
        // Cancelling the parent job also cancels its child async, so the delay ends in
        // cancellation and HomeActivity is not started after the launcher has closed.
        delayJob?.cancel()
        super.finish()
    }

    private fun saveAgreementVersion(context: Context) {
        val sp = context.getSharedPreferences("firstSetUpSpName", Context.MODE_PRIVATE)
        val spEditor = sp.edit()
        // Must equal the version compared in onCreate; any other number would make the agreement
        // dialog reappear on every start.
        spEditor.putInt("AppAgreementVersion", 2)
        // commit writes synchronously, so the value is stored before navigation begins.
        spEditor.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SplashPageFactory().setContentView(this)
        if (AkaiApplication.checkFirstSetUp(this)) {
            showDialog(
                this,
                "服务协议和隐私政策",
                buildAgreementText(),
                "暂不使用",
                "同意",
                { if (!exitRequested) finish() }
            ) { dialog, which ->
                dialog.dismiss()
                // which 0 is the decline button: nothing is saved, so the dialog is shown again on
                // the next launch.
                if (which == 0) {
                    exitRequested = true
                    finish()
                } else {
                    exitRequested = true
                    saveAgreementVersion(this)
                    // 默认以手机模式运行
                    val appType = "AppTypePhone"
                    // The app type is written to the same preferences file as the agreement
                    // version, and only on the first-setup path.
                    val appTypeSp = getSharedPreferences("firstSetUpSpName", Context.MODE_PRIVATE)
                    val appTypeEditor = appTypeSp.edit()
                    appTypeEditor.putString("AppType", appType)
                    appTypeEditor.commit()
                    // appType is fixed above, so this always sets isAppSdk to false (phone mode).
                    ClientFlags.isAppSdk = appType == "AppTypePad"
                    startDelayedLaunch()
                }
            }
        } else {
            val sp = getSharedPreferences("firstSetUpSpName", Context.MODE_PRIVATE)
            val appAgreementVersion = sp.getInt("AppAgreementVersion", 0)
            // Any value other than 2, including the default 0 when the key is absent, means the
            // current agreement has not been accepted.
            if (appAgreementVersion != 2) {
                //更新协议
                showDialog(
                    this,
                    "服务协议和隐私政策",
                    buildAgreementText(),
                    "暂不使用",
                    "同意",
                    { if (!exitRequested) finish() }
                ) { dialog, which ->
                    dialog.dismiss()
                    if (which == 0) {
                        exitRequested = true
                        finish()
                    } else {
                        exitRequested = true
                        saveAgreementVersion(this)
                        startDelayedLaunch()
                    }
                }
            } else {
                // Already accepted, so the dialog is skipped and the delayed launch starts
                // directly.
                startDelayedLaunch()
            }
        }
    }

    fun startDelayedLaunch() {
        // Launched on the main thread so startActivity and finish run there; only the wait runs in
        // the IO child.
        delayJob = GlobalScope.launch(Dispatchers.Main) {
            // 等待 4 秒后进入首页，任务已取消时不跳转
            val delayDeferred = async(Dispatchers.IO) {
                // A null job counts as cancelled, giving false, so no navigation happens.
                if (delayJob?.isCancelled ?: true) {
                    return@async false
                } else {
                    delay(4 * 1000)
                    return@async true
                }
            }

            // true arrives only after the full 4000 ms; if finish cancelled the job meanwhile,
            // await throws cancellation and this branch is never reached.
            if (delayDeferred.await()) {
                startActivity<HomeActivity>()
                finish()
            }
        }
    }

    // 使用协议
    fun buildAgreementText(): SpannableString {
        val serviceAgreement = "《服务协议》"
        val privacyPolicy = "《隐私政策》"
        val agreementText = "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供数字证书相关服务，我们需要你的软盾账户信息、操作日志等软盾服务相关信息。\n你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”并开始接受我们的服务。"
        val agreementSpannableString = SpannableString(agreementText)
        // 高亮与点击显示《服务协议》和《隐私政策》
        var start = 0
        var startPosition: Int

        // indexOf with a moving start finds every occurrence and stores each index in
        // startPosition. The 《》 form appears once, while the “” mentions in the first sentence do
        // not match and stay plain.
        while ((agreementText.indexOf(serviceAgreement, start).also { startPosition = it }) > -1) {
            // Moving start past the match prevents finding it again and gives the exclusive span
            // end, e.g. a match at index i covers i up to i+6 for the six-character marker.
            start = startPosition + serviceAgreement.length
            val innerClickableSpan: ClickableSpan =
                object : QMUITouchableSpan(
                    this.resources.getColor(R.color.colorPrimary),
                    this.resources.getColor(R.color.colorPrimaryDark),
                    this.resources.getColor(R.color.colorWhite),
                    this.resources.getColor(R.color.colorWindowBg)
                ) {
                    override fun onSpanClick(widget: View) {
                        startWebExplorerActivity(
                            this@AkaiLauncherActivity,
                            "服务协议", "file:///android_asset/indexAPP/ServiceAgreement.html"
                        )
                    }
                }
            // A new span object is made for each match, since setting the same object again would
            // move its range rather than add a second one.
            agreementSpannableString.setSpan(
                innerClickableSpan,
                startPosition,
                start,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        // Reset so the privacy-policy search scans the whole text from the beginning.
        start = 0
        while ((agreementText.indexOf(privacyPolicy, start).also { startPosition = it }) > -1) {
            start = startPosition + privacyPolicy.length

            val innerPrivacyPolicy: ClickableSpan =
                object : QMUITouchableSpan(
                    this.resources.getColor(R.color.colorPrimary),
                    this.resources.getColor(R.color.colorPrimaryDark),
                    this.resources.getColor(R.color.colorWhite),
                    this.resources.getColor(R.color.colorWindowBg)
                ) {
                    override fun onSpanClick(widget: View) {
                        startWebExplorerActivity(
                            this@AkaiLauncherActivity,
                            "隐私政策", "file:///android_asset/indexAPP/PrivacyAgreement.html"
                        )
                    }
                }
            agreementSpannableString.setSpan(
                innerPrivacyPolicy,
                startPosition,
                start,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return agreementSpannableString
    }
}
