package splash

import android.content.Context
import ui.LinearView

/** Creates Anko linear layouts of a given orientation. */
object LayoutFactory {
    fun createLinearLayout(ctx: Context, orientation: Int): LinearView =
        LinearView(ctx).apply { this.orientation = orientation }
}
