/*
 * A button-like FrameLayout wrapping a RelativeLayout container that holds a centred label and a
 * centred ProgressWheel, which is started spinning once at construction. setMode switches between
 * three modes by choosing which child is visible, whether the container takes clicks and which
 * background it shows. Taps reach the callback from setOnBtnClickListener only through the
 * container, so both loading modes block clicks. updateLabel, updateLoadingBar and
 * setBgDrawableRes adjust the look, treating zero or empty arguments as "leave unchanged".
 */
package views

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import com.pnikosis.materialishprogress.ProgressWheel
import org.jetbrains.anko._RelativeLayout

class QmuiLoadingButton(context: Context) : FrameLayout(context), AnkoLogger {

    companion object {
        /**
         * 正常模式
         */
        private const val MODE_NORMAL = 0

        /**
         * 加载模式(带加载动画)
         */
        private const val MODE_LOADING = 1

        /**
         * 加载模式(不带加载动画)
         */
        private const val MODE_LOADING_NO_LOAD = 2
    }

    /**
     * A no-op by default, so a tap before setOnBtnClickListener does nothing.
     */
    private var clickListener: () -> Unit = {}

    /**
     * Read by init and setMode only, so a new value shows at the next setMode call.
     */
    var normalBgRes: Int = R.mipmap.icon_dl_login

    var loadingBgRes: Int = R.mipmap.icon_dl_login

    private var label: TextView? = null
    private var loadingBar: ProgressWheel? = null
    private var container: RelativeLayout? = null

    init {
        // container
        container = ankoView({ _RelativeLayout(it) }, theme = 0) {
            val relativeView = this

            // The lambda reads clickListener at tap time, so a later setOnBtnClickListener still
            // applies.
            onClick { clickListener() }
            setBackgroundResource(normalBgRes)

            // label
            label = textView {
                textSize = 14f
                textColorResource = R.color.colorWhite
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }

            // loadingBar
            loadingBar = ankoView({ ProgressWheel(it) }, theme = 0) {
                setBarColor(resources.getColor(R.color.colorWhite))
                // 记录起始时间，置位标记后重绘
                spin()
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)

                    // A 2dp margin on all four sides around the wheel.
                    val marginSize = relativeView.dip(2)
                    leftMargin = marginSize
                    rightMargin = marginSize
                    topMargin = marginSize
                    bottomMargin = marginSize
                }
            }
        }

        // Starts in normal mode: wheel hidden, label shown, container clickable.
        setMode(MODE_NORMAL)
    }

    /**
     * Empty text, size 0 and colour 0 mean "keep current", so this cannot clear the label to an
     * empty string. Example: updateLabel(textSize = 16f) changes only the size.
     */
    fun updateLabel(text: String = "", textSize: Float = 0f, @ColorRes textColor: Int = 0) {
        val label = label ?: return

        if (text.isNotEmpty()) {
            label.text = text
        }

        if (textSize != 0f) {
            label.textSize = textSize
        }

        if (textColor != 0) {
            label.textColorResource = textColor
        }
    }

    /**
     * The defaults are applied, not skipped. updateLoadingBar() sets radius dip(18) and width
     * dip(2), e.g. 36 and 4 px at density 2, and leaves the colour; pass 0 to skip a value.
     */
    fun updateLoadingBar(
        radius: Int = 18,
        barWidth: Int = 2,
        @ColorRes barColor: Int = 0,
    ) {
        val loadingBar = loadingBar ?: return

        radius.takeIf { it != 0 }?.let { loadingBar.setCircleRadius(dip(it)) }

        barColor.takeIf { it != 0 }?.let { loadingBar.setBarColor(resources.getColor(it)) }

        barWidth.takeIf { it != 0 }?.let { loadingBar.setBarWidth(dip(it)) }
    }

    /**
     * setMode overwrites the background with normalBgRes or loadingBgRes, so this lasts only until
     * the next mode change.
     */
    fun setBgDrawableRes(@DrawableRes bgRes: Int) {
        if (bgRes != 0) container?.backgroundResource = bgRes
    }

    // Callers also write `.mode = n`; that is setMode(n).
    var mode: Int
        @JvmName("modeValue") get() = currentMode
        @JvmName("putMode") set(value) = setMode(value)
    /**
     * Declared below init, so this initializer runs after init's setMode call and resets
     * currentMode to MODE_NORMAL; any other mode set during init would be overwritten here.
     */
    private var currentMode = MODE_NORMAL

    // The container holds the click listener, so it is the view made (non-)clickable: a clickable
    // label would swallow the taps on the text.
    fun setMode(mode: Int) {
        // An unknown value falls to the else branch, which recurses once with MODE_NORMAL.
        currentMode = mode
        if (mode == MODE_NORMAL) {
            loadingBar?.visibility = View.GONE
            container?.isClickable = true
            label?.visibility = View.VISIBLE
            container?.backgroundResource = normalBgRes
        } else if (mode == MODE_LOADING) {
            loadingBar?.visibility = View.VISIBLE
            container?.isClickable = false
            label?.visibility = View.GONE
            container?.backgroundResource = loadingBgRes
        } else if (mode == MODE_LOADING_NO_LOAD) {
            loadingBar?.visibility = View.GONE
            container?.isClickable = false
            label?.visibility = View.VISIBLE
            container?.backgroundResource = loadingBgRes
        } else {
            setMode(MODE_NORMAL)
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnBtnClickListener(clickListener: () -> Unit) {
        this.clickListener = clickListener
    }
}
