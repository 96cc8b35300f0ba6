package com.briralia.sclandroidclient.pages

import android.os.Bundle
import app.cert.HomeFragment
import app.cert.InitUserCacheTask
import app.cert.SoAppSignCheck
import app.ui.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 首页
 */
class HomeActivity: BaseActivity() {

    override fun fragmentContainerId(): Int = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 打开首页碎片
        openInitialFragment()

        // 开启协程
        GlobalScope.launch(Dispatchers.IO) {
            InitUserCacheTask(this@HomeActivity).invoke()
        }
        GlobalScope.launch(Dispatchers.Main) {
            SoAppSignCheck(this@HomeActivity).invoke()
        }
    }

    private fun openInitialFragment() {
        val homeFragment = HomeFragment()
        supportFragmentManager.beginTransaction()
            .add(101, homeFragment, homeFragment.javaClass.simpleName)
            .addToBackStack(homeFragment.javaClass.simpleName)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
