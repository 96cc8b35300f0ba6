package ui

import android.content.Context
import android.widget.RelativeLayout

open class RelativeView(context: Context) : RelativeLayout(context)
