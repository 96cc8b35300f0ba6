/*
 * Builds a fragment page's view tree with three layers: a window-inset root, an optional top bar,
 * and a frame that holds a separator and a CoordinatorLayout. Subclasses supply only the page
 * content through createContent, and createView then sets that content's layout params. The
 * owner's getTopBarOptions() decides whether the bar appears. When it does, the new bar is stored
 * on the owner, and the frame is pushed below the bar and the status bar.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import app.sign.createSeparator
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.AnkoContext

abstract class CoordinatorBasePage<T : BaseFragment> : LoggablePage<T> {

    override fun createView(scope: AnkoContext<out T>): View {
        // Root holds an optional top bar and, below it, the content frame
        val root = QMUIWindowInsetLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(scope), 0))
        // A null options object counts as no top bar, because null == true is false. The same test
        // is repeated twice below, and all three must agree so that the bar and the margins match.
        if (scope.owner.getTopBarOptions()?.showTopBar == true) {
            val topBar = QMUITopBarLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
            topBar.fitsSystemWindows = true
            AnkoInternals.addView(root, topBar)
            scope.owner.topBar = topBar
        }
        val frame = _FrameLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0))
        val separator = frame.createSeparator(R.color.color_dcdcdc, 1)
        val separatorParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Gravity TOP pins the separator to the frame's top edge. When a bar is shown, the
        // coordinator below it starts dip(1) lower.
        separatorParams.gravity = Gravity.TOP
        separator.layoutParams = separatorParams

        val coordinator = _CoordinatorLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(frame), 0))
        // Any layout params that createContent set on its view are replaced here with MATCH_PARENT
        // coordinator params.
        createContent(scope, coordinator).layoutParams = CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        AnkoInternals.addView(frame, coordinator)
        val coordinatorParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The gap is one density-independent pixel; for example, at density 2.0, dip(1) gives a 2
        // px top margin.
        coordinatorParams.topMargin =
            if (scope.owner.getTopBarOptions()?.showTopBar == true) frame.context.dip(1) else 0
        coordinator.layoutParams = coordinatorParams

        AnkoInternals.addView(root, frame)
        val frameParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // For example, if the top bar dimension resolves to 96 px and the status bar is 48 px, the
        // frame's topMargin is 144. Without a bar it is 0.
        frameParams.topMargin =
            if (scope.owner.getTopBarOptions()?.showTopBar == true) {
                root.resources.getDimensionPixelSize(R.dimen.common_akai_topbar_height) +
                    QMUIDisplayHelper.getStatusBarHeight(scope.ctx)
            } else {
                0
            }
        frame.layoutParams = frameParams

        AnkoInternals.addView(scope, root)
        return scope.view
    }

    /**
     * Returns the page content. Layout params set on the returned view are lost, because
     * createView overwrites them.
     */
    abstract fun createContent(scope: AnkoContext<out T>, coordinator: _CoordinatorLayout): View
}
