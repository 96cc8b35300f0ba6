package com.briralia.sclandroidclient

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.briralia.sclandroidclient.pages.HomeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app's start, as the README runs it: the application and the launcher activity that the manifest names,
 * on a first start (agreement dialog). A picture of the screen goes to the file the system property "screen"
 * names (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun theManifestsLauncherStartsAndAgreeingOpensTheHomePage() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AkaiApplication)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(main, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, main).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        picture(controller.get().window.decorView, dialog.window!!.decorView)

        // 同意 (the second button) saves the phone mode and, after the splash time, opens the home page
        val agree = dialog.window!!.decorView.findViewsWithText("同意")
        agree.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AppTypePhone", app.getSharedPreferences("firstSetUpSpName", 0).getString("AppType", ""))
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun View.findViewsWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    /** Draws the activity and the dialog over it, as the screen shows them. */
    private fun picture(screen: View, dialog: View) {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        screen.draw(canvas)
        canvas.drawColor(0x66000000)
        canvas.translate(((screen.width - dialog.width) / 2).toFloat(), ((screen.height - dialog.height) / 2).toFloat())
        dialog.draw(canvas)
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
