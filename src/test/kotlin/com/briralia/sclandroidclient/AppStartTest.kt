package com.briralia.sclandroidclient

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briralia.sclandroidclient.pages.HomeActivity
import com.briralia.sclandroidclient.pages.OtherFunctionActivity
import app.ui.WebExplorerFragment
import java.io.File
import java.security.Security
import java.time.Duration
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer

/**
 * The app's start, as the README runs it: the application and the launcher activity that the manifest names, on a
 * first start, then each activity from the Intent the app sends. Beside it runs the platform stand-in, which the
 * app reaches through its saved server setting. A picture of each screen goes to the folder that the system
 * property "screens" names (default target/screens).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    private val platform = PlatformServer().start()
    private val screens = File(System.getProperty("screens") ?: "target/screens")

    @After
    fun stop() = platform.stop()

    /** The host's part: the login cache with the server setting that the test page saves, before the app starts. */
    private fun saveServerSetting() {
        val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.briralia.sclandroidclient-dataDir").resolve("shared_prefs").toFile()
        prefs.mkdirs()
        val fields = mapOf("UrlsIP" to "127.0.0.1", "UrlsPORT_HTTPS" to platform.apiPort, "UrlsPORT_HTTPS1" to platform.certPort,
            "UrlsPORT_HTTP_WEB" to platform.webPort)
        File(prefs, "SclAndroidClientUserLoginCache.xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                fields.map { (k, v) -> "<string name=\"$k\">$v</string>\n" }.joinToString("") + "</map>\n")
    }

    @Test
    fun theAppStartsThroughItsManifestAndShowsItsPages() {
        // what an Android device has and this JVM lacks: an X.509 parser that reads SM2 certificates
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        saveServerSetting()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AkaiApplication)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(main, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, main).setup().get()
        idle()
        assertTrue((app as AkaiApplication).softkeyServer != null)
        val agreement = ShadowDialog.getLatestDialog()
        picture("splash", splash, agreement)

        // a link in the agreement opens its page
        val message = texts(agreement.window!!.decorView).first { it.text is Spanned && it.text.contains("《服务协议》") }
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java).first().onClick(message)
        val page = start(OtherFunctionActivity::class.java) as OtherFunctionActivity
        val web = page.supportFragmentManager.fragments.single() as WebExplorerFragment
        assertEquals("file:///android_asset/indexAPP/ServiceAgreement.html", shadowOf(web.webView).lastLoadedUrl)
        picture("agreement", page, null)

        // 同意 saves the phone mode and, after the splash time, opens the home page
        texts(agreement.window!!.decorView).single { it.text.toString() == "同意" }.performClick()
        idle()
        assertEquals("AppTypePhone", app.getSharedPreferences("firstSetUpSpName", 0).getString("AppType", ""))
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        val home = start(HomeActivity::class.java)
        var integrity: Dialog? = null
        while (integrity == null && System.currentTimeMillis() < end + 10_000) {
            idle()
            integrity = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !== agreement }
            Thread.sleep(20)
        }
        assertTrue(texts(home.window.decorView).any { it.text.toString() == "证书申请" })
        picture("home", home, integrity)
        integrity!!.dismiss()

        texts(home.window.decorView).single { it.text.toString() == "我的" }.let { tab ->
            var v: View = tab
            while (!v.isClickable) v = v.parent as View
            v.performClick()
        }
        idle()
        assertTrue(texts(home.window.decorView).any { it.isShown && it.text.toString() == "登 录" })
        picture("mine", home, null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds the activity from the Intent that the app sent, as Android does. */
    private fun start(type: Class<out Activity>): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun texts(root: View): List<TextView> =
        (if (root is TextView) listOf(root) else emptyList()) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()

    /** Draws the activity, and the dialog over it, as the screen shows them. */
    private fun picture(name: String, activity: Activity, dialog: Dialog?) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        screen.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.drawColor(0x66000000)
            canvas.translate(((screen.width - it.width) / 2).toFloat(), ((screen.height - it.height) / 2).toFloat())
            it.draw(canvas)
        }
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
