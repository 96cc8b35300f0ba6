package ui

import android.content.Context
import android.widget.LinearLayout

open class LinearView(context: Context) : LinearLayout(context)
