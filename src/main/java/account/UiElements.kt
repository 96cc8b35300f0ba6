/*
 * Views are built Anko-style: a ParentContext carries the parent ViewManager, and each builder
 * creates its view in that context and runs its init block on it. The private add then attaches
 * the view to the parent only when the context is a ParentContext. With any other Context the view
 * is returned unattached. reasonLayout adds two steps after attaching: it sets layout params, then
 * runs its then block.
 */
package account

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView
import app.ui2.AkaiReasonLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

/** The context a view is made in, with the parent it is added to (what Anko's builders do). */
class ParentContext(val parent: ViewManager) : ContextWrapper(AnkoInternals.getContext(parent))

fun parent(manager: ViewManager): ViewManager = manager

fun contextFromParent(manager: ViewManager): Context = ParentContext(manager)

/** The view builders of the cancel-account pages: each view is made in a [ParentContext] and added to its parent. */
object UiElements {
    const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT

    fun wrap() = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    // init runs before the view is attached, so it cannot see the parent or the layout params the
    // parent gives.
    fun linear(ctx: Context, init: Linear.() -> Unit): Linear = add(ctx, Linear(ctx).apply(init))

    fun textView(ctx: Context, init: TextView.() -> Unit): TextView = add(ctx, TextView(ctx).apply(init))

    fun reasonLayout(
        ctx: Context,
        init: AkaiReasonLayout.() -> Unit,
        layoutParams: LinearLayout.LayoutParams.() -> Unit,
        then: AkaiReasonLayout.() -> Unit
    ): AkaiReasonLayout {
        val view = add(ctx, AkaiReasonLayout(ctx).apply(init))
        // Set after attaching, so these params replace any the parent assigned during addView.
        view.layoutParams = wrap().apply(layoutParams)
        return view.apply(then)
    }

    private fun <T : View> add(ctx: Context, view: T): T {
        // With a plain Context nothing is attached, and the caller must add the view itself.
        if (ctx is ParentContext) AnkoInternals.addView(ctx.parent, view)
        return view
    }

    class Linear(ctx: Context) : _LinearLayout(ctx) {
        fun vertical() { orientation = VERTICAL }
        /**
         * Each padding setter changes one side and keeps the other three, e.g. paddingStart(8)
         * converts only 8 dp.
         */
        fun paddingStart(dp: Int) = setPaddingRelative(dip(dp), paddingTop, paddingEnd, paddingBottom)
        fun paddingEnd(dp: Int) = setPaddingRelative(paddingStart, paddingTop, dip(dp), paddingBottom)
        fun paddingTop(dp: Int) = setPaddingRelative(paddingStart, dip(dp), paddingEnd, paddingBottom)
        fun paddingBottom(dp: Int) = setPaddingRelative(paddingStart, paddingTop, paddingEnd, dip(dp))
        fun parent(): ViewManager = this
        val Int.dpInt: Int get() = dip(this)
    }
}
