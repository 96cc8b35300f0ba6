/*
 * A list adapter over strings with its own Filter. Callers fill allItems. Nothing shows until a
 * filter pass publishes results, because displayItems starts empty. Filtering builds an ordered,
 * duplicate-free match list: prefix matches, then substring matches, then, for all-letter queries,
 * pinyin-initial prefix matches and full-pinyin substring matches. Each row is a fresh view whose
 * click reports its text to the listener.
 */
package app.ui2

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.briralia.sclandroidclient.R
import com.github.promeg.pinyinhelper.Pinyin
import java.util.Locale
import java.util.regex.Pattern
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.padding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding

/**
 * 搜索列表适配器
 */
class SearchListAdapter : BaseAdapter(), Filterable {

    val allItems = ArrayList<String>()
    /**
     * This starts empty, so getCount is 0 until publishResults replaces it.
     */
    private var displayItems: List<String> = ArrayList()
    var listener: SearchItemClickListener? = null
    /**
     * 搜索过滤器
     */
    private val searchFilter = SearchFilter()

    override fun getCount(): Int = displayItems.size

    override fun getItem(position: Int): Any = displayItems[position]

    /**
     * The row id is just the position in the current filtered list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var itemView: TextView? = null
        
        // convertView is ignored, so a new frame and text view are built on every call; parent
        // must be non-null.
        val container = parent!!.context.frameLayout {
            leftPadding = dip(16)
            rightPadding = dip(16)
            topPadding = dip(8)
            bottomPadding = dip(8)
                
            itemView = textView {
                textSize = 16f
                padding = dip(2)
                textColorResource = R.color.color_0f1f2a
            }
        }
        
        itemView?.text = displayItems[position]
        container.setOnClickListener {
            // The row's own text is read at click time and passed to the listener.
            listener?.onItemClick(itemView?.text.toString())
        }
        return container
    }

    override fun getFilter(): Filter = searchFilter

    /**
     * 自定义过滤器实现
     */
    private inner class SearchFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // Both the query and the items are lowercased with the same locale, so matching
            // ignores case.
            val searchText = constraint.toString().lowercase(Locale.CHINA)
            val filteredItems =ArrayList<String>()
            
            // Only a truly empty constraint shows everything; a space-only query is still
            // searched.
            if (constraint.toString().isEmpty()) {
                // 如果搜索为空，显示所有项
                filteredItems.addAll(allItems)
            } else {
                // 首先添加以搜索词开头的结果
                for (item in allItems) {
                    if (item.lowercase(Locale.CHINA).startsWith(searchText))
                        filteredItems.add(item)
                }
                
                // 然后添加包含搜索词的结果（如果还没有被添加）
                for (item in allItems) {
                    // The contains check keeps each item once, at the position of the first stage
                    // that matched it.
                    if (item.lowercase(Locale.CHINA).contains(searchText) && !filteredItems.contains(item))
                        filteredItems.add(item)
                }
                
                // 如果搜索内容只有字母，则进行拼音匹配
                val pattern = Pattern.compile("^[a-z]+$")
                // The text is lowercased before this check, so "ZS" qualifies as "zs", while any
                // digit or space skips both pinyin stages.
                val matcher = pattern.matcher(searchText)
                if (matcher.matches()) {
                    // 添加拼音首字母匹配结果
                    for (item in allItems) {
                        // The first letter of each character's pinyin is joined together: "张三"
                        // gives "ZHANG" and "SAN", which become "zs", so the query "zs" matches.
                        val pinyin = item.map { Pinyin.toPinyin(it).lowercase(Locale.CHINA) }
                            .fold("") { acc, pinyinList ->
                                acc + pinyinList[0]
                            }
                        if (pinyin.startsWith(searchText) && !filteredItems.contains(item)) {
                            filteredItems.add(item)
                        }
                    }
                    
                    // 添加全拼匹配结果
                    for (item in allItems) {
                        // Full pinyin is joined before lowercasing, so "张三" becomes "zhangsan" and
                        // the query "san" matches by substring.
                        val pinyin = item.map { Pinyin.toPinyin(it) }
                            .joinToString("")
                            .lowercase(Locale.CHINA)
                        if (pinyin.contains(searchText) && !filteredItems.contains(item))
                            filteredItems.add(item)
                    }
                }
            }
            
            val results = FilterResults()
            results.values = filteredItems
            results.count = filteredItems.size
            
            return results
        }
        
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // With no matches, displayItems keeps its previous contents and the adapter is only
            // invalidated.
            if (results.count == 0) {
                notifyDataSetInvalidated()
            } else {
                val values = results.values
                if (values is List<*>) {
                    // performFiltering puts only Strings in the list, so this check passes
                    // whenever the list is non-empty.
                    if (values.isNotEmpty() && values[0] is String) {
                        displayItems = values as List<String>
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
