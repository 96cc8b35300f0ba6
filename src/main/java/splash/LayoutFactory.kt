package splash

import android.content.Context
import org.jetbrains.anko._LinearLayout

/** Creates Anko linear layouts of a given orientation. */
object LayoutFactory {
    fun createLinearLayout(ctx: Context, orientation: Int): _LinearLayout =
        _LinearLayout(ctx).apply { this.orientation = orientation }
}
