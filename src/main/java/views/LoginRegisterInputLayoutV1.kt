/*
 * A login/register form field: a vertical layout with a bordered row (leading icon plus three
 * stacked input widgets) above a small hint/error line. Only one input is meant to be shown at a
 * time: the plain EditText by default, the AutoCompleteEditText after setIsAutoComplete(true), or
 * the clickable selectTv when selectMode is true. getText and setText route through these widgets.
 * A focus change in either edit widget calls updateFocusState, which runs isValid on the current
 * text and picks one of six modes. setMode then maps that mode to an icon resource and to
 * errorText's visibility and colour.
 */
package views

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.briralia.sclandroidclient.R
import app.ui2.AutoCompleteEditText
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onFocusChange
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class LoginRegisterInputLayoutV1(context: Context) : LinearLayout(context) {

    /**
     * The six modes combine two icons (normalIconRes or errorIconRes) with three errorText states:
     * hidden, grey tip and red error. setMode turns any value outside 0..5 into MODE_NORMAL.
     */
    companion object {
        /**
         * normalIconRes 图标，隐藏提示文字
         */
        private const val MODE_NORMAL = 0

        /**
         * normalIconRes 图标，显示灰色提示文字
         */
        private const val MODE_NORMAL_SHOW_TIP = 1

        /**
         * normalIconRes 图标，显示红色错误提示
         */
        private const val MODE_NORMAL_SHOW_ERROR = 2

        /**
         * errorIconRes 图标，隐藏提示文字
         */
        private const val MODE_ERROR = 3

        /**
         * errorIconRes 图标，显示灰色提示文字
         */
        private const val MODE_ERROR_SHOW_TIP = 4

        /**
         * errorIconRes 图标，显示红色错误提示
         */
        private const val MODE_ERROR_SHOW_ERROR = 5
    }

    lateinit var headImageView: ImageView
    lateinit var editText: EditText
    lateinit var mAutoCompleteEdit: AutoCompleteEditText
    lateinit var selectTv: TextView
    lateinit var errorText: TextView

    /**
     * When true, getText reads selectTv no matter which edit widget is visible; setIsAutoComplete
     * resets it to false.
     */
    var selectMode = false

    /**
     * Read only inside setMode, so changing it or errorIconRes later has no visible effect until
     * the next mode change.
     */
    var normalIconRes: Int = 0

    var errorIconRes: Int = 0

    /**
     * Only matters when focus is gained with valid text, where MODE_NORMAL or MODE_ERROR lead to
     * MODE_ERROR and the other modes lead to MODE_ERROR_SHOW_TIP.
     */
    private var mode = MODE_NORMAL

    /**
     * Must be assigned before either edit widget gains or loses focus; reading an unset lateinit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var isValid: (String) -> Boolean

    /**
     * Invoked when selectTv is clicked; while null, clicks do nothing.
     */
    var selectorClickListener: (() -> Unit)? = null

    init {
        orientation = LinearLayout.VERTICAL

        // inputBorderLayout
        relativeLayout {
            setBackgroundResource(R.drawable.white_bg_bottom_stroke)

            // headIcon
            headImageView = imageView().lparams(width = dip(15), height = dip(15)) {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            // editTextLayout
            frameLayout {
                // editText
                editText = editText {
                    textSize = 13f
                    setHintTextColor(resources.getColor(R.color.color_a5a7a8))
                    textColorResource = R.color.color_333333
                    background = null
                    inputType = InputType.TYPE_CLASS_TEXT
                    isFocusableInTouchMode = true

                    // Gaining and losing focus both go through updateFocusState, so the icon and
                    // hint follow the cursor.
                    onFocusChange { _, hasFocus ->
                        updateFocusState(hasFocus)
                    }
                }.lparams(width = matchParent, height = wrapContent)

                // autoCompleteEdit
                mAutoCompleteEdit = ankoView({ AutoCompleteEditText(it) }, theme = 0) {
                    textSize = 13f
                    setHintTextColor(resources.getColor(R.color.color_a5a7a8))
                    textColorResource = R.color.color_333333
                    background = null
                    inputType = InputType.TYPE_CLASS_TEXT
                    isFocusableInTouchMode = true

                    // AutoCompleteEditText exposes its own focusListener, wired to the same
                    // handler as the plain EditText.
                    focusListener = { _, isFocus ->
                        updateFocusState(isFocus)
                    }

                    // Stays hidden until setIsAutoComplete(true).
                    visibility = View.GONE
                }.lparams(width = matchParent, height = wrapContent)

                // selectTv
                selectTv = textView {
                    val padding = dip(11)
                    setPadding(padding, padding, padding, padding)
                    compoundDrawablePadding = dip(5)

                    gravity = Gravity.CENTER_VERTICAL
                    textSize = 13f
                    setHintTextColor(resources.getColor(R.color.color_a5a7a8))
                    textColorResource = R.color.color_333333
                    background = null
                    visibility = View.GONE

                    // The listener is read at click time, so assigning selectorClickListener after
                    // construction still takes effect.
                    onClick {
                        selectorClickListener?.invoke()
                    }
                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = wrapContent) {
                addRule(RelativeLayout.CENTER_VERTICAL)

                leftMargin = dip(20)
                rightMargin = dip(14)
            }
        }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)

        // errorText
        errorText = textView {
            // Its text is never set in this class; only its visibility and colour change with the
            // mode.
            textSize = 10f
            textColorResource = R.color.color_a5a7a8
        }.apply {
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                leftMargin = this@LoginRegisterInputLayoutV1.dip(20)
                topMargin = this@LoginRegisterInputLayoutV1.dip(1)
            }
        }
    }

    /**
     * Focus gained with valid text gives MODE_ERROR from MODE_NORMAL or MODE_ERROR, and
     * MODE_ERROR_SHOW_TIP from any other mode. Focus gained with invalid text gives
     * MODE_ERROR_SHOW_TIP. Focus lost gives MODE_NORMAL if the text is valid and
     * MODE_NORMAL_SHOW_ERROR otherwise. Example: if isValid("") is false, focusing an empty field
     * shows errorIconRes with a grey tip, and leaving it shows normalIconRes with red text.
     */
    fun updateFocusState(isFocus: Boolean) {
        if (isFocus) {
            // 输入框获取焦点时的处理
            val newMode = if (isValid(getText())) {
                when (mode) {
                    MODE_NORMAL,
                    MODE_ERROR -> MODE_ERROR
                    MODE_NORMAL_SHOW_TIP,
                    MODE_NORMAL_SHOW_ERROR,
                    MODE_ERROR_SHOW_TIP,
                    MODE_ERROR_SHOW_ERROR -> MODE_ERROR_SHOW_TIP
                    else -> mode
                }
            } else {
                when (mode) {
                    MODE_NORMAL,
                    MODE_NORMAL_SHOW_TIP,
                    MODE_NORMAL_SHOW_ERROR,
                    MODE_ERROR,
                    MODE_ERROR_SHOW_TIP,
                    MODE_ERROR_SHOW_ERROR -> MODE_ERROR_SHOW_TIP
                    else -> mode
                }
            }

            setMode(newMode)
        } else {
            // 输入框失去焦点时的处理
            val newMode = if (isValid(getText())) {
                when (mode) {
                    MODE_NORMAL,
                    MODE_NORMAL_SHOW_TIP,
                    MODE_NORMAL_SHOW_ERROR,
                    MODE_ERROR,
                    MODE_ERROR_SHOW_TIP,
                    MODE_ERROR_SHOW_ERROR -> MODE_NORMAL
                    else -> mode
                }
            } else {
                when (mode) {
                    MODE_NORMAL,
                    MODE_NORMAL_SHOW_TIP,
                    MODE_NORMAL_SHOW_ERROR,
                    MODE_ERROR,
                    MODE_ERROR_SHOW_TIP,
                    MODE_ERROR_SHOW_ERROR -> MODE_NORMAL_SHOW_ERROR
                    else -> mode
                }
            }

            setMode(newMode)
        }
    }

    // Callers read `.text`.
    val text: String @JvmName("textValue") get() = getText()

    /**
     * selectMode takes precedence; otherwise the visible EditText wins, and the autocomplete
     * widget is read whenever the EditText is not VISIBLE.
     */
    fun getText(): String =
        if (selectMode) {
            selectTv.text.toString()
        } else if (editText.visibility == View.VISIBLE) {
            editText.text.toString()
        } else {
            mAutoCompleteEdit.text.toString()
        }

    /**
     * All three widgets get the value, so whichever one is shown later displays the same text.
     */
    fun setText(text: String) {
        editText.setText(text)
        mAutoCompleteEdit.setText(text)
        selectTv.setText(text)
    }

    fun setInputType(inputType: Int) {
        editText.inputType = inputType
        mAutoCompleteEdit.inputType = inputType
    }

    /**
     * Also leaves select mode and hides selectTv. Text already typed is not copied between the two
     * edit widgets.
     */
    fun setIsAutoComplete(isShow : Boolean) {
        selectMode = false
        editText.visibility = if (isShow) View.GONE else View.VISIBLE
        mAutoCompleteEdit.visibility = if (isShow) View.VISIBLE else View.GONE
        selectTv.visibility = View.GONE
    }

    /**
     * An unknown value falls to the else branch, which recurses once with MODE_NORMAL, so mode
     * ends as 0. INVISIBLE rather than GONE keeps errorText's height, so hiding the tip does not
     * shift the form.
     */
    fun setMode(mode: Int) {
        this.mode = mode
        if (mode == MODE_NORMAL) {
            headImageView.imageResource = normalIconRes
            errorText.visibility = View.INVISIBLE
            errorText.textColorResource = R.color.color_a5a7a8
        } else if (mode == MODE_NORMAL_SHOW_TIP) {
            headImageView.imageResource = normalIconRes
            errorText.visibility = View.VISIBLE
            errorText.textColorResource = R.color.color_a5a7a8
        } else if (mode == MODE_NORMAL_SHOW_ERROR) {
            headImageView.imageResource = normalIconRes
            errorText.visibility = View.VISIBLE
            errorText.textColorResource = R.color.color_ff6462
        } else if (mode == MODE_ERROR) {
            headImageView.imageResource = errorIconRes
            errorText.visibility = View.INVISIBLE
            errorText.textColorResource = R.color.color_a5a7a8
        } else if (mode == MODE_ERROR_SHOW_TIP) {
            headImageView.imageResource = errorIconRes
            errorText.visibility = View.VISIBLE
            errorText.textColorResource = R.color.color_a5a7a8
        } else if (mode == MODE_ERROR_SHOW_ERROR) {
            headImageView.imageResource = errorIconRes
            errorText.visibility = View.VISIBLE
            errorText.textColorResource = R.color.color_ff6462
        } else {
            setMode(MODE_NORMAL)
        }
    }

    /**
     * Same effect as assigning selectorClickListener directly.
     */
    fun setSelectorClientListener(clicker: () -> Unit) {
        selectorClickListener = clicker
    }
}
