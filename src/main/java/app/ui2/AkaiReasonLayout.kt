/*
 * Builds an input row with a tip line beneath it, and keeps the tip's visibility and colour in
 * step with focus and a caller-supplied validator. Two input fields share one frame: a plain
 * EditText shown by default and an AutoCompleteEditText left GONE, and both send focus changes to
 * updateMode. updateMode reads the text from whichever field is visible and runs isValid on it. It
 * then picks a new mode from focus, validity and the old mode, and hands it to setMode, which
 * stores it and restyles errorText. isValid must be assigned before the first focus change.
 */
package app.ui2

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onFocusChange
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

@SuppressLint("ViewConstructor")
class AkaiReasonLayout(ctx: Context) : LinearLayout(ctx) {
    @JvmField
    var mode: Int = 0
    /**
     * Being lateinit, reading it before assignment throws, and updateMode reads it on every focus
     * change of either field.
     */
    lateinit var isValid: (String) -> Boolean //校验器
    lateinit var editText: EditText
    lateinit var mAutoCompleteEdit: AutoCompleteEditText
    lateinit var errorText: TextView

    init {
        orientation = VERTICAL
        val edit = relativeLayout {
            backgroundResource = R.drawable.white_bg_bottom_stroke
            frameLayout {
                editText = editText {
                    textSize = 13f
                    hintTextColor = resources.getColor(R.color.color_a5a7a8)
                    textColorResource = R.color.color_333333

                    // Drops the field's own background so that only the container's drawable is
                    // drawn under it.
                    background = null
                    inputType = EditorInfo.TYPE_CLASS_TEXT
                    isFocusableInTouchMode = true
                    onFocusChange { _, focused ->
                        this@AkaiReasonLayout.updateMode(focused)
                    }

                }.lparams(matchParent, wrapContent)
                // Second field stacked in the same frame; ankoView adds it to the frame the same
                // way the built-in editText builder does.
                mAutoCompleteEdit = ankoView({ AutoCompleteEditText(it) }, theme = 0) {
                    textSize = 13f
                    hintTextColor = resources.getColor(R.color.color_a5a7a8)
                    textColorResource = R.color.color_333333
                    background = null
                    inputType = EditorInfo.TYPE_CLASS_TEXT
                    isFocusableInTouchMode = true
                    focusListener = { _, focused ->
                        this@AkaiReasonLayout.updateMode(focused)
                    }
                    // Starts GONE, so the plain field is the one shown and the one that text reads
                    // until the visibility is swapped.
                    visibility = View.GONE

                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, wrapContent) {
                centerVertically()
                leftMargin = dip(20)
                rightMargin = dip(14)
            }
        }
        edit.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        val tipView = textView {
            textSize = 10f
            textColorResource = R.color.color_a5a7a8
        }
        // The 20dp left margin matches the input frame's left margin, which lines the tip up with
        // the typed text.
        tipView.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
            leftMargin = dip(20)
            topMargin = dip(1)
        }
        // No text is set on the tip here; setMode changes only its visibility and colour.
        errorText = tipView
    }

    val text: String
        get() {
            // Only VISIBLE selects the plain field; if it is GONE or INVISIBLE, the auto-complete
            // field is read instead.
            return if (editText.visibility == View.VISIBLE) {
                editText.text.toString()
            } else {
                mAutoCompleteEdit.text.toString()
            }
        }

    /**
     * Writes both fields so that switching which one is visible does not lose the value.
     */
    fun setText(text: String) {
        editText.setText(text)
        mAutoCompleteEdit.setText(text)
    }

    /**
     * Kept in step on both fields for the same reason as setText.
     */
    fun setInputType(type: Int) {
        editText.inputType = type
        mAutoCompleteEdit.inputType = type
    }

    /**
     * With focus and valid text, INITIAL_MODE and EMPTY_TIP_HIDDEN become EMPTY_TIP_HIDDEN and
     * every other known mode becomes EMPTY_TIP_SHOWN. With focus and invalid text, every mode
     * becomes EMPTY_TIP_SHOWN. Losing focus gives INITIAL_MODE for valid text and TEXT_VALIDATED
     * for invalid text. A mode outside the six is kept here and then reset by setMode.
     */
    fun updateMode(focused: Boolean) {
        // Example: focus enters with valid text from INITIAL_MODE, giving EMPTY_TIP_HIDDEN and a
        // hidden tip. Focus leaves with invalid text, giving TEXT_VALIDATED and a visible tip in
        // color_ff6462. Focus returns, giving EMPTY_TIP_SHOWN and a visible tip in color_a5a7a8.
        val isTextValid = this@AkaiReasonLayout.isValid(this@AkaiReasonLayout.text)
        val newMode = if (focused) {
            if (isTextValid) {
                when (this@AkaiReasonLayout.mode) {
                    INITIAL_MODE -> EMPTY_TIP_HIDDEN
                    TEXT_NOT_VALIDATED -> EMPTY_TIP_SHOWN
                    TEXT_VALIDATED -> EMPTY_TIP_SHOWN
                    EMPTY_TIP_HIDDEN -> EMPTY_TIP_HIDDEN
                    EMPTY_TIP_SHOWN -> EMPTY_TIP_SHOWN
                    VALIDATE_TIP_SHOWN -> EMPTY_TIP_SHOWN
                    else -> this@AkaiReasonLayout.mode
                }
            } else {
                when (this@AkaiReasonLayout.mode) {
                    INITIAL_MODE -> EMPTY_TIP_SHOWN
                    TEXT_NOT_VALIDATED -> EMPTY_TIP_SHOWN
                    TEXT_VALIDATED -> EMPTY_TIP_SHOWN
                    EMPTY_TIP_HIDDEN -> EMPTY_TIP_SHOWN
                    EMPTY_TIP_SHOWN -> EMPTY_TIP_SHOWN
                    VALIDATE_TIP_SHOWN -> EMPTY_TIP_SHOWN
                    else -> this@AkaiReasonLayout.mode
                }
            }


        } else {
            if (isTextValid) {
                when (this@AkaiReasonLayout.mode) {
                    INITIAL_MODE -> INITIAL_MODE
                    TEXT_NOT_VALIDATED -> INITIAL_MODE
                    TEXT_VALIDATED -> INITIAL_MODE
                    EMPTY_TIP_HIDDEN -> INITIAL_MODE
                    EMPTY_TIP_SHOWN -> INITIAL_MODE
                    VALIDATE_TIP_SHOWN -> INITIAL_MODE
                    else -> this@AkaiReasonLayout.mode
                }
            } else {
                when (this@AkaiReasonLayout.mode) {
                    INITIAL_MODE -> TEXT_VALIDATED
                    TEXT_NOT_VALIDATED -> TEXT_VALIDATED
                    TEXT_VALIDATED -> TEXT_VALIDATED
                    EMPTY_TIP_HIDDEN -> TEXT_VALIDATED
                    EMPTY_TIP_SHOWN -> TEXT_VALIDATED
                    VALIDATE_TIP_SHOWN -> TEXT_VALIDATED
                    else -> this@AkaiReasonLayout.mode
                }
            }

        }

        this@AkaiReasonLayout.setMode(newMode)
    }


    /**
     * Stores the mode before restyling. The six modes give three looks: INITIAL_MODE and
     * EMPTY_TIP_HIDDEN hide the tip, TEXT_NOT_VALIDATED and EMPTY_TIP_SHOWN show it in
     * color_a5a7a8, and TEXT_VALIDATED and VALIDATE_TIP_SHOWN show it in color_ff6462.
     */
    fun setMode(mode: Int) {
        this.mode = mode
        // An unknown value recurses once into INITIAL_MODE, which also overwrites the stored mode
        // with 0.
        when (mode) {

            INITIAL_MODE -> {
                // INVISIBLE rather than GONE keeps the tip's space, so the row's height stays the
                // same when the tip appears.
                errorText.visibility = View.INVISIBLE
                errorText.textColorResource = R.color.color_a5a7a8
            }

            TEXT_NOT_VALIDATED -> {
                errorText.visibility = View.VISIBLE
                errorText.textColorResource = R.color.color_a5a7a8
            }

            TEXT_VALIDATED -> {
                errorText.visibility = View.VISIBLE
                errorText.textColorResource = R.color.color_ff6462
            }

            EMPTY_TIP_HIDDEN -> {
                errorText.visibility = View.INVISIBLE
                errorText.textColorResource = R.color.color_a5a7a8
            }

            EMPTY_TIP_SHOWN -> {
                errorText.visibility = View.VISIBLE
                errorText.textColorResource = R.color.color_a5a7a8
            }

            VALIDATE_TIP_SHOWN -> {
                errorText.visibility = View.VISIBLE
                errorText.textColorResource = R.color.color_ff6462
            }

            else -> setMode(INITIAL_MODE)
        }
    }

    /**
     * Mode values 0 to 5 shared by updateMode and setMode; they are plain vals, so the when
     * branches compare them by equality at runtime.
     */
    companion object {
        /**
         * 正常线 空string
         */
        val INITIAL_MODE = 0
        /**
         * 正常线 非空非法string
         */
        val TEXT_NOT_VALIDATED = 1

        /**
         * 错误线 非空非法string
         */
        val TEXT_VALIDATED = 2
        /**
         * 正常线 隐藏空提示
         */
        val EMPTY_TIP_HIDDEN = 3
        /**
         * 正常线 显示空提示
         */
        val EMPTY_TIP_SHOWN = 4
        /**
         * 错误线 显示校验提示
         */
        val VALIDATE_TIP_SHOWN = 5
    }

}
