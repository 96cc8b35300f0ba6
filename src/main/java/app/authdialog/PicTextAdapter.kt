/*
 * Shows a grid of icon-and-caption cells from pairs of resource ids and reports clicks to an
 * optional listener. onCreateViewHolder builds each cell in code with Anko and stores its icon and
 * label views on the holder. onBindViewHolder then fills those views from the pair at the given
 * position and wires the click to the listener current at bind time.
 */
package app.authdialog

import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sign.logI
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Each pair holds a drawable resource id first and a string resource id second, both as Int.
 */
class PicTextAdapter(
    val items: List<Pair<Any, Any>>,
    var itemClickListener: ((View, Int) -> Unit)?
) : RecyclerView.Adapter<PicTextAdapter.PicTextHolder>(), AnkoLogger {
    /**
     * Both views are set in onCreateViewHolder right after construction, before any bind reads
     * them.
     */
    class PicTextHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var iconView: ImageView
        lateinit var labelView: TextView
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PicTextHolder, position: Int) {
        // The cast throws ClassCastException if an element is not an Int.
        holder.iconView.setImageResource(items[position].first as Int)
        holder.labelView.setText(items[position].second as Int)
        logI { "itemClickListener = $itemClickListener" }
        // When the listener is null, this bind attaches no click handler.
        itemClickListener?.apply {
            holder.itemView.onClick {
                logI { "recyclerview item click :item = $position--${holder.adapterPosition}" }
                // Passes the position captured at this bind, not the holder's current adapter
                // position.
                invoke(holder.itemView, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicTextHolder {
        // Assigned inside the layout builder blocks so the holder can get them once the tree
        // exists.
        lateinit var icon: ImageView
        lateinit var label: TextView
        return parent.context.frameLayout {
            verticalLayout {
                // The 61dp square icon is centred horizontally in the vertical layout.
                icon = imageView().lparams(dip(61), dip(61)) {
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                label = textView {
                    // setTextAppearance(Int) is only available from API 23
                    if (Build.VERSION.SDK_INT >= 23) {
                        setTextAppearance(R.style.GridViewTextApperance)
                    } else {
                        setTextAppearance(context, R.style.GridViewTextApperance)
                    }
                    gravity = Gravity.CENTER
                    setLines(1)
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER_HORIZONTAL
                }

            }.lparams(matchParent, wrapContent) {
                margin = dip(14)
            }

        }.run {
            return PicTextHolder(this).apply {
                iconView = icon
                labelView = label
            }
        }
    }
}
