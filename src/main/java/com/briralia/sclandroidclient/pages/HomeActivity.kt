/*
 * Hosts the home screen: on a fresh start it adds an FgHome fragment to container 101, then starts
 * two coroutines, one on the IO dispatcher running initUserCache and one on the main dispatcher
 * running checkSoAndAppSign with this activity.
 */
package com.briralia.sclandroidclient.pages

import android.os.Bundle
import app.cert.FgHome
import app.cert.checkSoAndAppSign
import app.cert.initUserCache
import app.ui.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 首页
 */
class HomeActivity: BaseActivity() {

    /**
     * Container id 101 is also written literally in openInitialFragment, so the two values must
     * stay equal.
     */
    override fun fragmentContainerId(): Int = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 打开首页碎片
        if (savedInstanceState == null) openInitialFragment()

        // 开启协程
        GlobalScope.launch(Dispatchers.IO) {
            initUserCache()
        }
        GlobalScope.launch(Dispatchers.Main) {
            checkSoAndAppSign(this, this@HomeActivity)
        }
    }

    private fun openInitialFragment() {
        val homeFragment = FgHome()
        supportFragmentManager.beginTransaction()
            .add(101, homeFragment, homeFragment.javaClass.simpleName)
            .addToBackStack(homeFragment.javaClass.simpleName)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
