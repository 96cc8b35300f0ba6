package app.ui

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import androidx.activity.OnBackPressedCallback
import org.jetbrains.anko.AnkoLogger
import ui.LogUtils

abstract class BaseActivity : AppCompatActivity(), AnkoLogger {
    override val loggerTag: String
        get() = LogUtils.loggerTagOf(javaClass)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(FrameLayout(this).apply { id = fragmentContainerId() })
        // The pages are a back stack: back leaves the activity when one page is left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (supportFragmentManager.backStackEntryCount <= 1) finish() else supportFragmentManager.popBackStack()
            }
        })
    }

    /** The id of the view that holds the pages (QMUI's context view id). */
    abstract fun fragmentContainerId(): Int

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
