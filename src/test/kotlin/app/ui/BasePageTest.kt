/*
 * Runs a small fragment page inside a host activity and checks the base classes' shared behaviour:
 * the top bar and content end up attached in container 101, the view with id 104 finishes the
 * activity when only one page is stacked, and a started fragment adds a back-stack entry that back
 * pops again. Every test begins with open.
 */
package app.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoContextImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.jetbrains.anko.textView
import org.jetbrains.anko.AnkoContext

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BasePageTest {
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    class Page : FramePage<InfoFragment>() {
        override fun createContent(scope: AnkoContext<out InfoFragment>, frame: FrameLayout): View =
            frame.textView { text = "content" }
    }

    class InfoFragment : BaseFragment() {
        override fun getTopBarOptions() = PageType.FG_MINE_USERINFO
        override fun createView(): View {
            // Page builds the view in an AnkoContext owned by this fragment; the result is kept in
            // rootView, which the first test searches for the content text.
            rootView = Page().createView(AnkoContextImpl(requireContext(), this, false))
            initTopbar()
            return rootView
        }
    }

    private fun open(): Pair<Host, InfoFragment> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = InfoFragment()
        // The container id must match fragmentContainerId; addToBackStack makes this first page
        // one entry, so one more start gives 2 and back gives 1.
        host.supportFragmentManager.beginTransaction().add(101, fragment).addToBackStack(null).commit()
        // commit only queues the transaction; idling the main looper runs it, so the fragment's
        // view and top bar exist when open returns.
        shadowOf(Looper.getMainLooper()).idle()
        return host to fragment
    }

    @Test
    fun pageShowsItsTopBarAndContentInsideTheActivity() {
        val (host, fragment) = open()
        val topBar = fragment.topBar
        assertTrue(host.findViewById<View>(101).isAttachedToWindow && topBar.isAttachedToWindow)
        assertEquals("账号信息", topBar.topBar.titleView!!.text.toString())
        assertNotNull(topBar.findViewById<View>(104))
        assertEquals("content", (fragment.rootView.findViewWithText("content")).text)
    }

    @Test
    fun backIconOnTheLastPageFinishesTheActivity() {
        val (host, fragment) = open()
        fragment.topBar.findViewById<View>(104).performClick()
        // The finish is checked only after the looper has run the work the click queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.isFinishing)
    }

    @Test
    fun startFragmentStacksAPageAndBackReturns() {
        val (host, fragment) = open()
        fragment.startFragment(InfoFragment())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, host.supportFragmentManager.backStackEntryCount)
        host.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, host.supportFragmentManager.backStackEntryCount)
        assertFalse(host.isFinishing)
    }

    private fun View.findViewWithText(text: String): TextView {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // first() throws when no view carries the text, so a missing label fails the test instead
        // of yielding null.
        return found.first() as TextView
    }
}
