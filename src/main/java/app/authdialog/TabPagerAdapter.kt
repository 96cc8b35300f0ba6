/*
 * Builds one swipe-refresh certificate list page per tab, and each tab gives a title and a list
 * URL. hydrate makes an empty page. populate loads the page's first results, then wires pull-down
 * (reload page 1) and pull-up (load the given page) actions onto it. loadTabList posts a signed
 * request, parses the certificate array and hands the list to onDone, or null on any error. When
 * the first tab's first page holds exactly one certificate whose sign serial differs from the
 * session account's, a sync query runs first and CertSyncCallback delivers the result.
 */
package app.authdialog

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.account.AccountSession
import app.account.CertInfo
import app.sign.AppLog
import app.sign.HttpClient
import app.sign.addSignParams
import app.sign.putUserToken
import app.sign.showFragmentToastWithDefaults
import app.ui.BaseFragment
import app.ui2.AkaiSwipeRefreshListView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.qmuiteam.qmui.widget.QMUIPagerAdapter
import org.json.JSONObject
import softkey2.SoftkeyApi
import ui.LogUtils
import org.jetbrains.anko.AnkoLogger

/**
 * Each tab pairs a page title (first) with a list URL (second). A page position indexes tabs and
 * is also the category passed to loadTabList.
 */
class TabPagerAdapter (val fragment: BaseFragment, val tabs: List<Pair<String, String>>) : QMUIPagerAdapter(), AnkoLogger {
    override val loggerTag: String
        get() = LogUtils.loggerTagOf(TabPagerAdapter::class.java)

    override fun getCount(): Int = tabs.size

    /**
     * A page is matched by the view itself, because hydrate returns the page view as the page object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = (view === `object`)

    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position].first
    }

    // Removes a page view from the container.
    override fun destroy(container: ViewGroup, position: Int, `object`: Any) {
        if (`object` is View) {
            container.removeView(`object`)
        }
    }

    // Creates the page view.
    override fun hydrate(container: ViewGroup, position: Int): Any {

        // requireContext throws when the fragment is not attached, so pages can only be created
        // while it is.
        val context = fragment.requireContext()

        val itemView = AkaiSwipeRefreshListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        return itemView
    }

    // Loads the page's list and adds the page view to the container.
    override fun populate(container: ViewGroup, item: Any, position: Int) {
        // Only pages built by hydrate are handled; any other item is neither loaded nor added to
        // the container.
        if(item is AkaiSwipeRefreshListView) {

            // addView below runs once the load has been started. The list adapter and swipe
            // actions are only set when this first load calls back, and a failed load (null)
            // becomes an empty list.
            loadTabList(item, position, 1) { certList ->

                val safeCertList = certList ?: ArrayList()

                // safeCertList backs the adapter, and both swipe actions pass it to CertListUpdate
                // together with their newly loaded list.
                item.listView.adapter = CertListAdapter(fragment, item, safeCertList, position)

                // Pull-down resets pageNo to pageFirstNo, reloads page 1 and hides the spinner
                // when the load calls back. Pull-up loads whatever page number it is given.
                item.swipeDownTodo = {
                    item.pageNo = item.pageFirstNo
                    loadTabList(item, position, 1) { newCertList ->
                        item.hideRefreshing()
                        item.listView.let(CertListUpdate(newCertList, safeCertList, 0))
                    }
                }

                item.swipeUpTodo = { pageNo ->
                    loadTabList(item, position, pageNo) { newCertList ->
                        item.listView.let(CertListUpdate(newCertList, safeCertList, 1))
                    }
                }

            } //loadTabList()

            container.addView(item)
        }
    }

    fun loadTabList(
        swipeRefreshList: AkaiSwipeRefreshListView,
        category: Int,
        pageNo: Int,
        onDone: (ArrayList<CertInfo>?)->Unit
    ) {
        // The map carries the user token and signing parameters, which are applied before the
        // post.
        val params = HashMap<String, String>()
        putUserToken(params)
        addSignParams(params)

        // category must be a valid tab index, because it selects both the URL and the log tag's
        // title.
        val listUrl = tabs[category].second

        val logTag = tabs[category].first + "列表"

        // The page size is fixed at 20. For example, listUrl "h" and page 2 give "h/2/20?nodeId=…".
        val url = "$listUrl/$pageNo/20?nodeId=${AccountSession.nodeId}"
        HttpClient.post(url, params, logTag, null, swipeRefreshList) { (code, resp) ->
            when (code) {
                200 -> {
                    try {
                        val jobj = JSONObject(resp);

                        // The array may come under summaryList or authorizedSlice, checked in that
                        // order. With neither key, the exception is handled as a parse error
                        // below.
                        var objKey = if (jobj.has("summaryList"))
                                                "summaryList"
                                            else if(jobj.has("authorizedSlice")) "authorizedSlice" else ""

                        if (objKey == "") {
                            throw Exception("objKey is empty")
                        }
                        val jarr = jobj.getJSONArray(objKey)

                        val certList = ArrayList<CertInfo>(jarr.length())

                        for (i in 0 until jarr.length()) {
                            val obj = jarr.getJSONObject(i)

                            val certInfo = CertInfo()
                            // Each element must be a JSON object, because getJSONObject throws
                            // otherwise and the whole load then fails.
                            certInfo.fromJson(obj)
                            certList.add(certInfo)
                        }

                        if (Log.isLoggable(loggerTag, Log.INFO))
                            Log.i(loggerTag, "开始刷新列表后的自动同步判断,$category,$pageNo,${certList.size}")

                        val judgeMsg = "开始刷新列表后的自动同步判断,$category,$pageNo,${certList.size}"
                        GlobalScope.launch(Dispatchers.IO) {
                            AppLog.w(judgeMsg)
                        }

                        run {
                            // Auto-sync is considered only for tab 0, page 1 and exactly one
                            // certificate. For example, page 2 or two certificates go straight to
                            // onDone.
                            if (category == 0 && pageNo == 1 && certList.size == 1) {

                                if (Log.isLoggable(loggerTag, Log.INFO))
                                    Log.i(loggerTag, "进入自动同步, ${certList[0].signCertSn}, ${AccountSession.accountInfo.signCertSn}")

                                val enterMsg = "进入自动同步, ${certList[0].signCertSn}, ${AccountSession.accountInfo.signCertSn}"
                                GlobalScope.launch(Dispatchers.IO) {
                                    AppLog.w(enterMsg)
                                }


                                // A sign serial that differs from the session account's triggers
                                // queryByTime on that certificate's container ID. onDone is then
                                // passed to CertSyncCallback instead of being called here.
                                if (certList[0].signCertSn != AccountSession.accountInfo.signCertSn) {

                                    if (Log.isLoggable(loggerTag, Log.INFO))
                                        Log.i(loggerTag, "开始自动同步")

                                    GlobalScope.launch(Dispatchers.IO) {
                                        AppLog.w("开始自动同步")
                                    }

                                    SoftkeyApi(
                                        "YOUR_APP_KEY",
                                        fragment.requireContext(),
                                        fragment.requireContext().packageName
                                    )
                                        .queryByTime(
                                            certList[0].containerUniqId,
                                            CertSyncCallback(this@TabPagerAdapter, certList, onDone)
                                        )
                                } //if(localSn != remoteSn)
                                else {
                                    if (Log.isLoggable(loggerTag, Log.INFO))
                                        Log.i(loggerTag, "不符合自动同步step1")

                                    GlobalScope.launch(Dispatchers.IO) {
                                        AppLog.w("不符合自动同步step1")
                                    }
                                    onDone(certList)
                                }
                            } else {
                                if (Log.isLoggable(loggerTag, Log.INFO))
                                    Log.i(loggerTag, "不符合自动同步条件step0")

                                GlobalScope.launch(Dispatchers.IO) {
                                    AppLog.w("不符合自动同步条件step0")
                                }

                                onDone(certList)
                            }
                        }

                    } catch (e: Exception) {

                        // Any parse failure, including a missing key, shows a toast and reports
                        // null.
                        fragment.showFragmentToastWithDefaults("解析结果出错")
                        onDone(null)

                        e.stackTrace

                        GlobalScope.launch(Dispatchers.IO) {
                            AppLog.w(e.message)
                        }
                    }
                }//case 200
                // Code 813 asks the user to log in, and any other code shows the raw response body
                // as the toast. Both cases report null.
                813 -> { // 未登录
                    fragment.showFragmentToastWithDefaults("请登录")
                    onDone(null)
                }

                else -> {
                    fragment.showFragmentToastWithDefaults(resp)
                    onDone(null)

                }
            }
        }
    }
}
