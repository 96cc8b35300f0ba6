package account

import android.widget.LinearLayout
import app.ui2.ItemWithInfoLayout

/** The settings rows' name for [ItemWithInfoLayout.setHead]. */
fun ItemWithInfoLayout.setupItem(
    imageRes: Int,
    headText: String,
    showSwitch: Boolean = true,
    showCheck: Boolean = true,
    onEndClick: ((LinearLayout) -> Unit)? = null
) = setHead(imageRes, headText, showSwitch, showCheck, onEndClick)
