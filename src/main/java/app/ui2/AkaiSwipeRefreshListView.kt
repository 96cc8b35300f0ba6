/*
 * Wraps an AkaiListView in a pull-to-refresh layout and adds simple paging. Pulling down resets
 * pageNo to pageFirstNo and calls swipeDownTodo. An upward drag that ends with the list at its
 * very bottom increments pageNo and passes it to swipeUpTodo. The touch handler records the
 * finger's y on press and on release to measure that drag. showRefreshing and hideRefreshing drive
 * the spinner, which stays on after a pull until it is turned off.
 */
package app.ui2

import android.content.Context
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onTouch
import ui.AkaiListView
import com.qmuiteam.qmui.util.QMUIDrawableHelper
import com.briralia.sclandroidclient.R

class AkaiSwipeRefreshListView(val ctx: Context) : SwipeRefreshLayout(ctx), AnkoLogger {


    lateinit var listView: AkaiListView

    lateinit var dataList: ArrayList<*>


    var swipeDownTodo: (() -> Unit)? = null

    var swipeUpTodo: ((page: Int) -> Unit)? = null //回调，请求加载更多数据

    /**
     * Y of the last press, compared on release with touchUpY; both are in the list view's pixels.
     */
    private var touchDownY = 0F

    private var touchUpY = 0F

    var pageFirstNo: Int = 1  //初始页码

    var pageNo: Int = 1 //如果 swipeDown 则设置 pageNo = pageFirstNo

    init {

        setProgressBackgroundColorSchemeResource(R.color.colorWhite)
        setColorSchemeResources(R.color.colorPrimary) //设置进度条颜色

        setOnRefreshListener(SwipeRefreshCallback {
            pageNo = pageFirstNo
            swipeDownTodo?.invoke()
        })

        val listView = ankoView({ AkaiListView(it) }, theme = 0) {
            divider = QMUIDrawableHelper.createDrawableWithSize(
                    resources,
                    dip(360),
                    dip(1),
                    0,
                    resources.getColor(R.color.colorWindowBg)
            )

            // Passing false leaves events unconsumed, so the list still scrolls normally. On
            // Main.immediate the handler reads the event before the listener returns it.
            onTouch(Dispatchers.Main.immediate, false) { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {   //按下
                        touchDownY = e.y
                    }
                    MotionEvent.ACTION_UP -> { //抬起

                        touchUpY = e.y

                        // Bottom means the adapter's last item is visible and the last child's
                        // bottom edge meets the list's height. With no adapter, or before layout
                        // while the height is still 0, it is false.
                        val bottom: Boolean = if (adapter != null && height != 0) {
                            if (lastVisiblePosition == adapter.getCount() - 1) {
                                val lastChildView = getChildAt(childCount - 1)
                                lastChildView != null && lastChildView.bottom == height
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                        if (bottom) {
                            this@AkaiSwipeRefreshListView.info("滚动监听,到底部")

                            // Down y minus up y is positive when the finger moved up. For example,
                            // a press at 600px and a release at 560px on a density-2 screen give
                            // 40 > 16, so pageNo goes from 1 to 2.
                            if (touchDownY - touchUpY > dip(8)) {
                                pageNo += 1
                                this@AkaiSwipeRefreshListView.info("滚动监听,到底部 且 滑动大于8dp，$pageNo")
                                swipeUpTodo?.invoke(pageNo) //load more todo
                            }

                        }
                    }

                }

            }

        }

        // Inside init, the local listView shadows the property, so the property is set only here.
        this.listView = listView
    }


    /**
     * The guard only skips setting the same value again; hideRefreshing does the same.
     */
    fun showRefreshing() {
        if (!isRefreshing) {
            isRefreshing = true
        }
    }

    fun hideRefreshing() {
        if (isRefreshing) {
            isRefreshing = false
        }
    }

}
