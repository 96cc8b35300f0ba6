package ui

import android.content.Context
import android.widget.FrameLayout

open class FrameView(context: Context) : FrameLayout(context)
