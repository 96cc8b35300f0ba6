package splash

import android.content.Context
import ui.LinearView

/** Anko's linear-layout factory under the names the pages call it by (one object). */
object LayoutFactory {
    fun createLinearLayout(ctx: Context, orientation: Int): LinearView =
        LinearView(ctx).apply { this.orientation = orientation }

    fun createLinear(ctx: Context, orientation: Int): LinearView = createLinearLayout(ctx, orientation)

    fun linearLayout(ctx: Context, orientation: Int): LinearView = createLinearLayout(ctx, orientation)
}
