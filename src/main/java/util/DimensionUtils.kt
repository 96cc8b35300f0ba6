package util

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip
import kotlin.coroutines.CoroutineContext

/** Anko's dip (dp to px) for a context or a view, and a coroutine launch in a given scope. */
object DimensionUtils {
    @JvmStatic
    fun dip(ctx: Context, value: Int): Int = ctx.dip(value)

    @JvmStatic
    fun dp(ctx: Context, value: Int): Int = dip(ctx, value)

    @JvmStatic
    fun dpToPx(ctx: Context, value: Int): Int = dip(ctx, value)

    /** dip with the view's context; property names the view property the context is read from ("context"). */
    @JvmStatic
    fun dip(view: View, property: String, value: Int): Int = dip(view.context, value)

    @JvmStatic
    fun dimenAttr(view: View, property: String, value: Int): Int = dip(view, property, value)

    @JvmStatic
    fun getDimenAttr(view: View, property: String, value: Int): Int = dip(view, property, value)

    fun launch(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(context, block = block)
}
