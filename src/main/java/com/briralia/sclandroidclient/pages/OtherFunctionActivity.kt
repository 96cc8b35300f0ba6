/*
 * Opens one page chosen by the PageType passed under the "ToWitchFg" intent extra, either a
 * sign-in request list or a web explorer, and adds it to container 101 through showFragment. A
 * missing extra, an unhandled PageType or any exception while reading extras closes the activity.
 * On an exception the message is also handed to WriteLogTask on the IO dispatcher. When state is
 * restored nothing is added, because the fragment manager brings back the earlier pages.
 */
package com.briralia.sclandroidclient.pages

import android.os.Bundle
import android.util.Log
import app.sign.WriteLogTask
import app.signin.SignInRequestFragment
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.ui.PageType
import app.ui.WebExplorerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OtherFunctionActivity: BaseActivity() {

    override fun fragmentContainerId(): Int = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // the pages come back with the activity
        } else if (intent.hasExtra("ToWitchFg")) {
            try {
                // A value under this key that is not a PageType makes the cast throw, which lands
                // in the catch below and closes the activity.
                val pageType = intent.getSerializableExtra("ToWitchFg") as PageType
                when (pageType) {
                    PageType.FG_SIGN_IN_REQUEST_LIST -> {
                        val signInRequestFragment = SignInRequestFragment()
                        // The caller's bundle under KeySignInRequestList is passed through
                        // unchanged, and if it is absent the fragment gets null arguments.
                        val arguments = intent.getBundleExtra("KeySignInRequestList")
                        signInRequestFragment.arguments = arguments
                        showFragment(signInRequestFragment)
                    }
                    PageType.FG_WEB_EXPLORER_BASE -> {
                        val url = intent.getStringExtra("WEB_URL")
                        val title = intent.getStringExtra("WEB_TITLE")
                        // The intent keys WEB_URL and WEB_TITLE are re-keyed as EXTRA_URL and
                        // EXTRA_TITLE, and a missing one is stored as null.
                        val bundle = Bundle().apply {
                            putString("EXTRA_URL", url)
                            putString("EXTRA_TITLE", title)
                        }
                        val webExplorerFragment = WebExplorerFragment()
                        webExplorerFragment.arguments = bundle
                        showFragment(webExplorerFragment)
                    }
                    else -> {
                        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "没有找到对应的fg = ${pageType.title}")
                        finish()
                    }
                }
            } catch (e: Exception) {
                if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, e.message ?: "null")
                finish()
                GlobalScope.launch(Dispatchers.IO) {
                    e.message?.let { msg ->
                       WriteLogTask(msg)
                    }
                }
            }
        } else {
            if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "缺少fg标识参数")
            finish()
        }

    }

    private fun showFragment(toAddFragment: BaseFragment) {
        supportFragmentManager.beginTransaction()
            .add(101, toAddFragment, toAddFragment.javaClass.simpleName)
            .addToBackStack(toAddFragment.javaClass.simpleName)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
