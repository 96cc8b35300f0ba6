package coroutines

import android.view.View
import android.widget.TextView
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.topPadding

/** Anko's view property setters as plain functions (one object). */
object ViewStyles {
    fun setTextColorRes(view: TextView, colorRes: Int) {
        view.textColorResource = colorRes
    }

    fun setBackgroundColorRes(view: View, colorRes: Int) {
        view.backgroundColorResource = colorRes
    }

    fun setPaddingStart(view: View, px: Int) {
        view.leftPadding = px
    }

    fun setPaddingEnd(view: View, px: Int) {
        view.rightPadding = px
    }

    fun setPaddingTop(view: View, px: Int) {
        view.topPadding = px
    }

    fun setPaddingBottom(view: View, px: Int) {
        view.bottomPadding = px
    }
}

/** The same setter as an extension, as some pages call it. */
fun TextView.textColorRes(colorRes: Int) = ViewStyles.setTextColorRes(this, colorRes)
