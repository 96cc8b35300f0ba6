// Stand-in for JetBrains Anko (org.jetbrains.anko.design, 0.10 shapes), which no registry here serves.
// Own code written from the app's callers: only the members the app calls.
package org.jetbrains.anko.design

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout

/** The content holder of the coordinator pages. */
open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx)
