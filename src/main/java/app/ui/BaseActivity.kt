package app.ui

import android.os.Build
import android.os.Bundle
import l4.b_2
import l4.i_2

abstract class BaseActivity : com.qmuiteam.qmui.arch.d_2(), l6.g_2 {
    override val loggerTag: String
        get() = l6.h_2.a(javaClass)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole status bar setup is skipped when b_2.f() returns true.
        if (!b_2.f()) {
            // reuse the light status bar mode that worked before, or find one and remember it
            val statusBarType = i_2.b
            // A cached type of 0 means no mode has worked yet. If every attempt fails it stays 0
            // and detection runs again on the next onCreate.
            if (statusBarType != 0) {
                if (statusBarType == 1) {
                    i_2.c(window, true)
                } else if (statusBarType == 2) {
                    i_2.b(window, true)
                } else if (statusBarType == 3) {
                    i_2.a(window, true)
                }
            } else if ((("v9" == b_2.b && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        || "v5" == b_2.b
                        || "v6" == b_2.b
                        || "v7" == b_2.b
                        || "v8" == b_2.b)
                && i_2.c(window, true)
            ) {
                i_2.b = 1
            } else if (i_2.b(window, true)) {
                i_2.b = 2
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                i_2.a(window, true)
                i_2.b = 3
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
