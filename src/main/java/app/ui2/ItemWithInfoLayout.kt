/*
 * A clickable white row. On the left is an icon beside a one-line label. On the right is a
 * container the caller fills, with an arrow icon at the far end. All views are built once in init
 * and placed with RelativeLayout rules. setHead fills and toggles them afterwards. Row clicks are
 * forwarded to the callback stored by setOnAkaiClick.
 */
package app.ui2

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class ItemWithInfoLayout(context: Context) : ItemLayoutBase(context) {
    
    private lateinit var headImage: ImageView
    private lateinit var headText: TextView
    private lateinit var endLayout: LinearLayout
    private lateinit var endJiantou: ImageView

    init {
        // Set background color
        backgroundColorResource = R.color.colorWhite
        
        // Set click listener
        onClick {
            // The listener reads the field when the row is clicked, so a callback set later still
            // applies; until one is set, a click does nothing.
            onAkaiClick?.invoke()
        }
        
        // Set padding
        topPadding = dip(15)
        bottomPadding = dip(15)
        leftPadding = dip(15)
        // The right padding is smaller than the 15dp used on the other sides.
        rightPadding = dip(10)
        
        // Build left layout
        linearLayout {
            // Head image
            headImage = imageView {
            }.apply {
                layoutParams = LinearLayout.LayoutParams(dip(20), dip(20)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            
            // Head text
            headText = textView {
                textSize = 14f
                textColorResource = R.color.color_666666
                setLines(1)
                // Long labels stay on a single line and are cut with a trailing ellipsis.
                ellipsize = android.text.TextUtils.TruncateAt.END
            }.apply {
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    leftMargin = dip(12)
                }
            }
        }.apply {
            // Align to start/center of parent
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                // The left block is pinned to the start edge and centred vertically.
                addRule(RelativeLayout.ALIGN_PARENT_START)
            }
        }
        
        // Build right layout
        endLayout = linearLayout {
        }.apply {
            // Align to end/center of parent
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.ALIGN_PARENT_END)
                // The 13dp arrow is anchored to the same end edge, so this 19dp margin leaves a
                // 6dp gap between the caller's content and the arrow.
                rightMargin = dip(19)
            }
        }
        
        // End arrow
        endJiantou = imageView {
            setImageResource(R.mipmap.icon_xyy_mine)
        }.apply {
            layoutParams = RelativeLayout.LayoutParams(dip(13), dip(13)).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.ALIGN_PARENT_END)
            }
        }
    }
    
    /**
     * fillEnd is a builder applied to endLayout. Views it adds are never removed, so calling
     * setHead twice adds them again.
     */
    fun setHead(
        imageRes: Int, 
        headText: String,
        showHeadImage: Boolean = true,
        showArrow: Boolean = true,
        fillEnd: ((LinearLayout) -> Unit)? = null
    ) {
        this.headImage.imageResource = imageRes
        this.headText.text = headText
        
        // Let the caller fill the end layout if provided
        fillEnd?.invoke(endLayout)
        
        // GONE frees the icon's space, so the label moves to the start edge.
        this.headImage.visibility = if (showHeadImage) View.VISIBLE else View.GONE
        this.endJiantou.visibility = if (showArrow) View.VISIBLE else View.GONE
    }
    
    /**
     * This initializer runs after the init block, which only reads the field inside the click
     * lambda.
     */
    private var onAkaiClick: (() -> Unit)? = null

    fun setOnAkaiClick(onClick: () -> Unit) {
        onAkaiClick = onClick
    }
}
