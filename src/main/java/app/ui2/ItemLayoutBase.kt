package app.ui2

import android.content.Context
import android.widget.RelativeLayout

/**
 * The base of ItemWithInfoLayout: a RelativeLayout built in code.
 */
open class ItemLayoutBase(context: Context) : RelativeLayout(context)
