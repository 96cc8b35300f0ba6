/*
 * Drives the per-row actions of the certificate list page against the platform server and softkey
 * service that CertTestBase starts for each test. Each test opens CertListFragment in a Host and
 * waits for a tab's rows. It then taps a row to raise its action sheet, taps an action and fills
 * the dialogs that follow. Results are checked on both sides: the platform's certificates, waiting
 * downloads and authorizations, and the app's AccountSession, list adapter and the certificate the
 * softkey reports. Messages arrive asynchronously, so each expected one is polled with await
 * instead of being checked once.
 */
package app.cert

import android.app.Application
import app.account.AccountSession
import app.authdialog.CertListAdapter
import app.cert.list.CertListFragment
import app.ui2.AkaiSwipeRefreshListView
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import platform.Authorization
import platform.PlatformState

/** What a certificate's row offers on the list page: renew, extend, PIN change and sign test, authorization. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CertActionsTest : CertTestBase() {

    /**
     * Returns the Host with the page whose adapter category matches tab and that already has
     * laid-out rows. The pager can hold pages of other tabs too, and a row must exist as a child
     * view before act can click it.
     */
    private fun openList(tab: Int = 0): Pair<Host, AkaiSwipeRefreshListView> {
        val list = CertListFragment()
        val host = open(list)
        list.qmuiViewPager.currentItem = tab
        return host to await {
            // Runs queued main-looper work on every poll, so loading and layout can finish between
            // checks.
            idle()
            views(list.qmuiViewPager).filterIsInstance<AkaiSwipeRefreshListView>()
                .firstOrNull { (it.listView.adapter as? CertListAdapter)?.category == tab && it.listView.childCount > 0 }
        }
    }

    /** Taps the [row], then [action] in the sheet it opens. */
    private fun act(host: Host, page: AkaiSwipeRefreshListView, action: String, row: Int = 0) {
        // The child is awaited because rows exist only after the adapter's data arrives and the
        // list lays out; the click is sent with id 0.
        page.listView.performItemClick(await { page.listView.getChildAt(row) }, row, 0)
        idle()
        tap(host, action)
    }

    /**
     * Calls queryState with argument 2 and takes the cert field of the JSON body; ownCertificate
     * turns it into a form comparable with a platform record's signCert.
     */
    private fun softkeyCertOf(): String = JSONObject(call { cb -> api.queryState(2, cb) }.second).getString("cert")

    @Test
    fun renewDownloadsTheWaitingCertificateIntoTheOldContainer() {
        val rec = softkeyCert()
        val old = rec.signCert
        val (host, page) = openList()
        act(host, page, "更新证书")
        fill(host, "确定", pin)
        // No waiting download exists yet, so the first attempt must end in the message that none
        // was found.
        await { shown(host, "没有查询到待下载的证书").takeIf { it } }
        tap(host, "知道了")
        val threeId = platform.addWaitingDownload("alice", "CN=Alice,OU=110101", "1")
        act(host, page, "更新证书")
        fill(host, "确定", pin)
        await { shown(host, "证书下载成功").takeIf { it } }
        assertTrue(platform.state.waitingDownloads.single { it.threeId == threeId }.downloaded)
        // rec is the platform's own record, so its changed signCert, matched by what the softkey
        // now reports, shows the download replaced the certificate in the existing container.
        assertNotEquals(old, rec.signCert)
        assertEquals(rec.signCert, platform.ca.ownCertificate(softkeyCertOf()))
    }

    @Test
    fun extendCertifiesTheKeysAnotherYearAndSyncsThem() {
        val rec = softkeyCert()
        val end = rec.signCert.notAfter
        val (host, page) = openList()
        act(host, page, "证书延期")
        // Extension raises no dialog here; the platform record's end moving past end is the first
        // sign it finished.
        await { rec.signCert.takeIf { it.notAfter.after(end) } }
        // PlatformState.now formats the new end in the same form as CertInfo.notAfter, so the
        // session and the list row can be compared with it.
        val newEnd = PlatformState.now(date = rec.signCert.notAfter)
        await { AccountSession.accountInfo.notAfter.takeIf { it == newEnd } }
        await { platform.ca.ownCertificate(softkeyCertOf()).takeIf { it == rec.signCert } }
        await { (page.listView.adapter as CertListAdapter).certList.singleOrNull()?.takeIf { it.notAfter == newEnd } }
    }

    @Test
    fun changedPinSignsWithTheTappedRowsCertificateAndTheSignatureVerifies() {
        val rec = softkeyCert()
        // a second certificate, now the softkey's default; the first row is the first certificate
        call { cb -> api.certApply(pin, "Alice", "110102", "1", "1", false, "0", "", cb) }
        val (host, page) = openList()
        act(host, page, "修改证书PIN码")
        // The three fields take the current PIN, the new one and its repetition.
        fill(host, "确定", pin, "135790", "135790")
        await { shown(host, "修改证书PIN码成功").takeIf { it } }
        tap(host, "知道了")
        act(host, page, "签名测试")
        // The sign test on the same row now needs the new PIN.
        fill(host, "确定", "135790")
        await { shown(host, "验证签名：200:验签成功").takeIf { it } }
        // The softkey reports the first certificate, the tapped row's, although the second was
        // applied last.
        assertEquals(rec.signCert, platform.ca.ownCertificate(softkeyCertOf()))
    }

    @Test
    fun authorizingTheSecondRowTwiceSendsItsEndAndOffersToCancelTheFirstAuthorization() {
        softkeyCert()
        // a second certificate, a day long on the platform; the session keeps the first
        call { cb -> api.certApply(pin, "Alice", "110102", "1", "1", false, "0", "", cb) }
        val second = platform.state.certs.last()
        val now = Date()
        // Reissued to last one day (86_400_000 ms), so this row's end is its own and can be
        // recognised in the authorization.
        second.signCert = platform.ca.issue(second.signCert.subjectPublicKeyInfo, second.signCert.subject, now, Date(now.time + 86_400_000), false)
        val bob = account("bob")
        val (host, page) = openList()
        // The row is located by container uniqId rather than assumed from apply order.
        val row = (page.listView.adapter as CertListAdapter).certList.indexOfFirst { it.containerUniqId == second.uniqId }
        act(host, page, "授权给其他用户", row)
        fill(host, "确定", "bob")
        await { shown(host, "输入数字证书PIN码").takeIf { it } }
        // The PIN, then the same value in each of the two fields that follow.
        fill(host, "确定", pin, "Np-1", "Np-1")
        val auth = await { platform.state.authorizations.singleOrNull() }
        // The authorization carries the tapped row's certificate and that row's one-day end, with
        // alice as issuer and bob as subject.
        assertEquals(listOf(second, alice, bob, PlatformState.now(date = second.signCert.notAfter)), listOf(auth.cert, auth.issuer, auth.subject, auth.notAfter))

        // A second attempt for the same user while the first is unexpired is refused with an offer
        // to cancel the old authorization, and accepting it removes that authorization from the
        // platform.
        act(host, page, "授权给其他用户", row)
        fill(host, "确定", "bob")
        await { shown(host, "该证书已经授权过用户bob,尚未过期,请先取消原来的授权").takeIf { it } }
        tap(host, "取消原授权")
        await { platform.state.authorizations.isEmpty().takeIf { it } }
    }

    @Test
    fun anAuthorizationToOthersIsCancelledFromItsTab() {
        val bob = account("bob")
        // Seeded straight into platform state with a fixed end; tab 1 lists authorizations given
        // to others.
        platform.state.authorizations.add(Authorization(platform.state.newId(), platformCert(alice, "a1"), alice, bob, "2030-01-01 00:00:00"))
        val (host, page) = openList(1)
        act(host, page, "取消授权")
        await { platform.state.authorizations.isEmpty().takeIf { it } }
        // After cancelling, the tab reloads with no row.
        await { (page.listView.adapter as CertListAdapter).certList.isEmpty().takeIf { it } }
    }

    @Test
    fun aPinChangeNeedsTheCurrentPinAndTheNewOneTwiceAlike() {
        softkeyCert()
        val (host, page) = openList()
        act(host, page, "修改证书PIN码")
        fill(host, "确定", pin, "135790", "135791")
        // Checked without await: the mismatch message is already showing once tap has idled, with
        // no wait for a reply.
        assertTrue(shown(host, "两次输入的证书PIN码不一致"))
        fill(host, "确定", "000000", "135790", "135790")
        // A wrong current PIN is refused with code 500.
        await { shown(host, "500:PIN码错误").takeIf { it } }
        // Signing with the original PIN still succeeds, so neither failed attempt changed it.
        assertEquals(200, call { cb -> api.signData(pin, false, byteArrayOf(1), cb) }.first)
    }

    @Test
    fun noOneIsAuthorizedUnderAnUnknownName() {
        softkeyCert()
        val (host, page) = openList()
        act(host, page, "授权给其他用户")
        fill(host, "确定", "nobody")
        // An unknown user name ends the flow with nothing stored on the platform.
        await { shown(host, "用户名不正确").takeIf { it } }
        assertTrue(platform.state.authorizations.isEmpty())
    }

    @Test
    fun extendingAStaleRowFailsAndSyncsTheCurrentCertificate() {
        val rec = softkeyCert()
        val (host, page) = openList()
        val now = Date()
        // Replacing the record after the list has loaded leaves the row stale; extending it fails
        // with code 815, and the softkey then holds the platform's current certificate.
        rec.signCert = platform.ca.issue(rec.signCert.subjectPublicKeyInfo, rec.signCert.subject, now, Date(now.time + 86_400_000), false)
        act(host, page, "证书延期")
        await { shown(host, "815:证书不存在或已更新").takeIf { it } }
        await { platform.ca.ownCertificate(softkeyCertOf()).takeIf { it == rec.signCert } }
    }
}
