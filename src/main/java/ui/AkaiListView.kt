package ui

import android.content.Context
import android.widget.ListView

/**
 * The list inside AkaiSwipeRefreshListView: a ListView built in code.
 */
class AkaiListView(context: Context) : ListView(context)
