/*
 * Builds a fragment page's view tree in the same shape as the coordinator variant, but without a
 * CoordinatorLayout: the subclass content goes straight into the frame, next to a separator pinned
 * to the frame's top. The owner's getTopBarOptions() is checked three times. It decides whether a
 * bar is created and stored on the owner, whether the frame is offset below the bar and status
 * bar, and whether the content gets a dip(1) gap. These checks must agree for the layers to line
 * up.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import app.sign.createSeparator
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.AnkoContext

abstract class FramePage<T : BaseFragment> : LoggablePage<T> {

    override fun createView(scope: AnkoContext<out T>): View {
        // Root holds an optional top bar and, below it, the content frame
        val root = QMUIWindowInsetLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(scope), 0))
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
        separatorParams.gravity = Gravity.TOP
        separator.layoutParams = separatorParams

        // The frame is passed in, and any layout params set on the returned view are replaced just
        // below with MATCH_PARENT FrameLayout params.
        val content = createContent(scope, frame)
        val contentParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // With no options object, or with showTopBar false, the content sits flush at the frame's
        // top with margin 0.
        contentParams.topMargin =
            if (scope.owner.getTopBarOptions()?.showTopBar == true) frame.context.dip(1) else 0
        content.layoutParams = contentParams

        AnkoInternals.addView(root, frame)
        val frameParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The offset is the top bar dimension plus the status bar height, which places the frame
        // under the fitsSystemWindows bar. Without a bar the offset is 0.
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

    abstract fun createContent(scope: AnkoContext<out T>, frame: FrameLayout): View
}
