package account

import android.widget.LinearLayout
import app.ui2.ItemWithInfoLayout

/** The settings rows' name for [ItemWithInfoLayout.setHead]. */
fun ItemWithInfoLayout.setupItem(
    imageRes: Int,
    headText: String,
    showHeadImage: Boolean = true,
    showArrow: Boolean = true,
    fillEnd: ((LinearLayout) -> Unit)? = null
) = setHead(imageRes, headText, showHeadImage, showArrow, fillEnd)
