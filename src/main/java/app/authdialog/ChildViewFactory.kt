package app.authdialog

import android.content.Context
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

/** Makes the context a child view of [manager] is built in (Anko's wrapContextIfNeeded(getContext(manager), theme)). */
object ChildViewFactory {
    fun createChildContext(manager: ViewManager, theme: Int, flags: Int, mask: Int, owner: Any?, extra: Int): Context =
        AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(manager), theme)
}
