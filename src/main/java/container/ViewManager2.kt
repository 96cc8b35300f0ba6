package container

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout

/** The content holder of the coordinator pages: Anko design's _CoordinatorLayout. */
open class ViewManager2(ctx: Context) : CoordinatorLayout(ctx)
