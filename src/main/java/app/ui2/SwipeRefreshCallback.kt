/*
 * Adapts a Kotlin lambda to SwipeRefreshLayout's refresh listener, running it on each onRefresh.
 */
package app.ui2

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshCallback(private val refreshAction: (() -> Unit)) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        refreshAction.invoke()
    }

}
