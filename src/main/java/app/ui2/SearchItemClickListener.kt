package app.ui2

/**
 * Hears a tap on a SearchListAdapter row, with the text of that row.
 */
interface SearchItemClickListener {
    fun onItemClick(text: String)
}
