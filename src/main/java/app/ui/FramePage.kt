package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.briralia.sclandroidclient.R
import dimension.DimensionUtils
import helper.ViewUtils
import sign.createSeparator
import statusbar.StatusBarUtils
import ui.FrameView
import ui.UiScope
import widget.RootFrameLayout
import widget.TopBarView

abstract class FramePage<T : BaseFragment> : LoggablePage<T> {

    override fun createView(scope: UiScope<out T>): View {
        // Root holds an optional top bar and, below it, the content frame
        val root = RootFrameLayout(ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(scope), 0))
        // The top bar is created and assigned to page.topBar only when shown; otherwise
        // page.topBar is left untouched.
        if (scope.page.getTopBarOptions().showTopBar) {
            val topBar = TopBarView(ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(root), 0))
            topBar.fitsSystemWindows = true
            ViewUtils.addView(root, topBar)
            scope.page.topBar = topBar
        }
        val frame = FrameView(ViewUtils.wrapContextIfNeeded(ViewUtils.getContext(root), 0))
        val separator = frame.createSeparator(R.color.color_dcdcdc, 1)
        val separatorParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        separatorParams.gravity = Gravity.TOP
        separator.layoutParams = separatorParams

        // Frame is passed in but the content is not added here, so createContent must attach it to
        // frame.
        val content = createContent(scope, frame)
        val contentParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // With a top bar, content starts 1dp lower, leaving the top 1dp of frame, where the
        // separator sits, uncovered.
        contentParams.topMargin =
            if (scope.page.getTopBarOptions().showTopBar) DimensionUtils.dp(frame.context, 1) else 0
        content.layoutParams = contentParams

        ViewUtils.addView(root, frame)
        val frameParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The offset equals bar height plus status bar height, so frame is not hidden behind the
        // top bar.
        frameParams.topMargin =
            if (scope.page.getTopBarOptions().showTopBar) {
                root.resources.getDimensionPixelSize(R.dimen.common_akai_topbar_height) +
                    StatusBarUtils.getStatusBarHeight(scope.context)
            } else {
                0
            }
        frame.layoutParams = frameParams

        ViewUtils.addView(scope, root)
        return scope.view
    }

    abstract fun createContent(scope: UiScope<out T>, frame: FrameLayout): View
}
