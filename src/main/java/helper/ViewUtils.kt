package helper

import android.content.Context
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Anko's AnkoInternals under the several names the pages call it by (one object): the context of a
 * view manager, that context wrapped in a theme (0 = unchanged), and adding a view to a manager.
 */
object ViewUtils {
    @JvmStatic
    fun getContext(manager: ViewManager): Context = AnkoInternals.getContext(manager)

    @JvmStatic
    fun contextOf(manager: ViewManager): Context = getContext(manager)

    @JvmStatic
    fun asLayout(manager: ViewManager): Context = getContext(manager)

    @JvmStatic
    fun toViewGroup(manager: ViewManager): Context = getContext(manager)

    @JvmStatic
    fun findRoot(manager: ViewManager): Context = getContext(manager)

    @JvmStatic
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context = AnkoInternals.wrapContextIfNeeded(ctx, theme)

    @JvmStatic
    fun wrapContext(ctx: Context, theme: Int): Context = wrapContextIfNeeded(ctx, theme)

    @JvmStatic
    fun getChildContext(ctx: Context, theme: Int): Context = wrapContextIfNeeded(ctx, theme)

    @JvmStatic
    fun themed(ctx: Context, theme: Int): Context = wrapContextIfNeeded(ctx, theme)

    @JvmStatic
    fun getThemedContext(ctx: Context, theme: Int): Context = wrapContextIfNeeded(ctx, theme)

    @JvmStatic
    fun addView(manager: ViewManager, view: View) = AnkoInternals.addView(manager, view)

    @JvmStatic
    fun addChild(manager: ViewManager, view: View) = addView(manager, view)
}
