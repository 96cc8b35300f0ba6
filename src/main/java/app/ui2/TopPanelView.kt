package app.ui2

import android.content.Context
import android.widget.FrameLayout

/** The home page's banner over the menu grid; it leaves the home background (ic_bg_home) showing. */
class TopPanelView(context: Context) : FrameLayout(context)
