package app.sign

import android.os.Bundle
import app.ui.BaseFragment
import app.ui.WebExplorerFragment

/**
 * Opens [url] in the app's own browser page (WebExplorerFragment) under [title]; without its top bar
 * when [showHeader] is false.
 */
fun BaseFragment.openWebLink(url: String, title: String, showHeader: Boolean) =
    startFragment(WebExplorerFragment().apply {
        arguments = Bundle().apply {
            putString("EXTRA_URL", url); putString("EXTRA_TITLE", title); putBoolean("EXTRA_SHOW_HEADER", showHeader)
        }
    })

@JvmName("openWebLinkOf")
fun openWebLink(fragment: BaseFragment, url: String, title: String, showHeader: Boolean) =
    fragment.openWebLink(url, title, showHeader)
