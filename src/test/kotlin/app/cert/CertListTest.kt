/*
 * Checks what the certificate list page loads into its three tabs. Tab 0 shows own certificates
 * twenty per page, loads more on a pull-up and resets on a pull-down. Tab 1 shows authorizations
 * given to others and tab 2 those received from them. Two more tests cover an ended session, which
 * leaves the list empty with a login prompt, and a session without a certificate, which adopts the
 * only own one.
 */
package app.cert

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.widget.ListView
import app.account.CertInfo
import app.authdialog.CertListAdapter
import app.cert.list.CertListFragment
import app.ui2.AkaiSwipeRefreshListView
import app.account.AccountSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import platform.Authorization

/** The certificate list page: own certificates in pages of 20, authorizations to and from others. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CertListTest : CertTestBase() {

    /**
     * Unlike openList, this accepts a page with no rows, so an empty tab can be inspected.
     */
    private fun page(list: CertListFragment, tab: Int): AkaiSwipeRefreshListView {
        list.qmuiViewPager.currentItem = tab
        return await {
            idle()
            views(list.qmuiViewPager).filterIsInstance<AkaiSwipeRefreshListView>()
                .firstOrNull { (it.listView.adapter as? CertListAdapter)?.category == tab }
        }
    }

    /**
     * Row labels are each CertInfo's certCn, checked against the records' containerId.
     */
    private fun rows(page: AkaiSwipeRefreshListView) = (page.listView.adapter as CertListAdapter).certList.map(CertInfo::certCn)

    @Test
    fun ownCertificatesComeInPagesAndAuthorizationsInTheirTabs() {
        // Twenty-one certificates, one more than a page, named c01 to c21 by the zero padding.
        val own = (1..21).map { platformCert(alice, "c%02d".format(it)) }
        val bob = account("bob")
        val carol = account("carol")
        platform.state.authorizations.add(Authorization(platform.state.newId(), own[0], alice, bob, "2030-01-01 00:00:00"))
        platform.state.authorizations.add(Authorization(platform.state.newId(), platformCert(carol, "carol"), carol, alice, "2030-02-01 00:00:00"))
        val list = CertListFragment()
        open(list)

        val first = page(list, 0)
        assertEquals(own.take(20).map { it.containerId }, rows(first))
        // a pull-up at the end of the list loads page 2
        first.listView.setSelection(19)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val y = first.listView.height / 2f
        listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - 60, MotionEvent.ACTION_UP to y - 120)
            .forEach { (action, at) -> first.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, at, 0)) }
        await { rows(first).size.takeIf { it == 21 } }
        assertEquals("c21", rows(first).last())
        // Pull-down refresh reloads from page 1, dropping back to 20 rows.
        first.swipeDownTodo!!()
        await { rows(first).size.takeIf { it == 20 } }

        val out = page(list, 1)
        // Only own[0] was authorized, to bob; the row's text shows the grantee and the end.
        assertEquals(listOf("c01"), rows(out))
        val text = out.listView.adapter.getView(0, null, out.listView as ListView).let { (it as android.widget.TextView).text.toString() }
        assertEquals(true, text.contains("授权给: bob") && text.contains("2030-01-01 00:00:00"))
        // Tab 2 lists carol's certificate authorized to alice.
        assertEquals(listOf("carol"), rows(page(list, 2)))
    }

    @Test
    fun anExpiredLoginLeavesTheListEmpty() {
        platformCert(alice, "c01")
        // Every session is ended, so alice's token no longer works.
        platform.state.endSessions { true }
        val list = CertListFragment()
        val host = open(list)
        assertEquals(emptyList<String>(), rows(page(list, 0)))
        assertTrue(shown(host, "请登录"))
    }

    @Test
    fun aSingleOwnCertificateOtherThanTheSessionsBecomesIt() {
        val rec = softkeyCert()
        // An empty CertInfo leaves the session without a certificate; opening the list adopts
        // alice's only one.
        AccountSession.accountInfo = CertInfo()
        open(CertListFragment())
        await { AccountSession.accountInfo.containerUniqId.takeIf { it == rec.uniqId } }
    }
}
