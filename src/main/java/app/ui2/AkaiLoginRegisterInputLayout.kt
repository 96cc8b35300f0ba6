/*
 * Builds a login or registration input row in code: a leading icon, two stacked editors (a plain
 * EditText and an AutoCompleteEditText) inside a row with a bottom-stroke background, and a small
 * message line underneath. setup must run first, because it stores the validator, icons, hint and
 * message and then applies the starting mode. Focus changes on either editor, and calls to
 * validate(), go through refreshMode. refreshMode checks the current text against the validator
 * and calls setMode, which switches between six display states of icon and message.
 * setIsAutoComplete chooses which editor is visible, and getText reads only that one.
 */
package app.ui2

import org.jetbrains.anko.textColorResource
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.account.setCursorDrawable
import org.jetbrains.anko.internals.AnkoInternals
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

class AkaiLoginRegisterInputLayout(context: Context) : LinearLayout(context) {

    /**
     * Stays within 0..5 after every setMode call: an out-of-range value such as 7 is stored
     * briefly, then the else branch recurses with 0.
     */
    private var currentMode: Int = 0
    // Callers also write `.mode = n` (that is setMode(n)), read `.text` and write `.inputType =`.
    var mode: Int
        /**
         * JvmName renames these accessors because their default JVM names (getMode/setMode,
         * getText, getInputType/setInputType) would clash with the explicit functions of the same
         * signatures below.
         */
        @JvmName("modeValue") get() = currentMode
        @JvmName("putMode") set(value) = setMode(value)
    val text: String @JvmName("textValue") get() = getText()
    var inputType: Int
        /**
         * The getter reads editText only, while the setter writes both editors, so both report the
         * same type as long as it is set through here.
         */
        @JvmName("inputTypeValue") get() = editText.getInputType()
        @JvmName("putInputType") set(value) = setInputType(value)
    /**
     * Assigned only in setup, so refreshMode, validate, or any focus change before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var isValid: (String) -> Boolean
    private lateinit var headImageView: ImageView
    private lateinit var editText: EditText
    private lateinit var mAutoCompleteEdit: AutoCompleteEditText
    private lateinit var errorText: TextView
    /**
     * Both ids stay 0 until setup; setMode passes them straight to setImageResource.
     */
    private var iconResId: Int = 0
    private var errorIconResId: Int = 0

    init {
        setOrientation(LinearLayout.VERTICAL)
        // The icon and the editor frame are both children of this row, whose bottom-stroke
        // background draws the field's underline.
        _RelativeLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
            setBackgroundResource(R.drawable.white_bg_bottom_stroke)
            val imageView = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).also {
                AnkoInternals.addView(this, it)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, getContext().dip(15)).apply { addRule(RelativeLayout.CENTER_VERTICAL) }
            }
            headImageView = imageView
            _FrameLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                editText = EditText(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    setTextSize(13.0f)
                    setHintTextColor(getResources().getColor(R.color.color_a5a7a8))
                    textColorResource = R.color.color_333333
                    setBackground(null)
                    setInputType(InputType.TYPE_CLASS_TEXT)
                    setFocusableInTouchMode(true)
                    // Gaining focus moves to mode 3 or 4, and losing focus moves to mode 0 or 2,
                    // both through refreshMode.
                    setOnFocusChangeListener { _, hasFocus ->
                        refreshMode(hasFocus)
                    }
                }.also {
                    AnkoInternals.addView(this, it)
                    it.layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                }
                mAutoCompleteEdit = AutoCompleteEditText(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
                    setTextSize(13.0f)
                    setHintTextColor(getResources().getColor(R.color.color_a5a7a8))
                    textColorResource = R.color.color_333333
                    setBackground(null)
                    setInputType(InputType.TYPE_CLASS_TEXT)
                    setFocusableInTouchMode(true)
                    // Same focus handling as editText, wired through the custom view's
                    // focusListener property, so whichever editor is visible drives the mode.
                    focusListener = { _, hasFocus ->
                        refreshMode(hasFocus)
                    }
                    // Starts GONE; it shares the frame with editText, so only one editor
                    // is shown at a time.
                    setVisibility(View.GONE)
                }.also {
                    AnkoInternals.addView(this, it)
                    it.layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                }
            }.also {
                AnkoInternals.addView(this, it)
                it.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    // No rule places the frame to the right of the icon, so this 20dp margin is
                    // what keeps the editors clear of it.
                    leftMargin = getContext().dip(20)
                    rightMargin = getContext().dip(14)
                }
            }
        }.also {
            AnkoInternals.addView(this, it)
            it.layoutParams = LayoutParams(matchParent, wrapContent)
        }
        errorText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
            setTextSize(10.0f)
            textColorResource = R.color.color_a5a7a8
        }.also {
            AnkoInternals.addView(this, it)
            it.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                // Uses the same 20dp left margin as the editor frame, so the message lines up with
                // the typed text.
                leftMargin = getContext().dip(20)
                topMargin = getContext().dip(1)
            }
        }
    }

    /**
     * mode defaults to 0 (normal icon, message hidden), and validator defaults to one that accepts
     * any text; with that default, refreshMode only ever lands on modes 3 and 0.
     */
    fun setup(iconResId: Int, errorIconResId: Int, hintText: String, error: String, mode: Int = 0, validator: (String) -> Boolean = { true }) {
        this.iconResId = iconResId
        this.errorIconResId = errorIconResId
        this.isValid = validator
        headImageView.setImageResource(iconResId)
        editText.setHint(hintText)
        mAutoCompleteEdit.setHint(hintText)
        errorText.setText(error)
        // The cursor drawable is set on both editors, so switching with setIsAutoComplete keeps
        // the same look.
        setCursorDrawable(editText, R.drawable.edit_cursor_color)
        setCursorDrawable(mAutoCompleteEdit, R.drawable.edit_cursor_color)
        // Applies the chosen starting state; setMode sets the icon again, so for modes 3 to 5 the
        // error icon replaces the one set above.
        setMode(mode)
    }

    // Picks the next display mode from the focus state and whether the current text passes the validator.
    fun refreshMode(focused: Boolean) {
        if (focused) {
            if (isValid(getText())) {
                // Example: from mode 0 with valid text, focus gives 3 (error icon, message
                // hidden); from mode 2 (red message) it gives 4, showing the message in grey.
                // Because currentMode is always 0..5, the trailing else-mode branches never apply.
                setMode(if (mode == 0 || mode == 3) 3 else if (mode == 1 || mode == 2 || mode == 4 || mode == 5) 4 else mode)
            } else {
                // Invalid text while focused always gives 4, whatever the previous mode was.
                setMode(if (mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5) 4 else mode)
            }
        } else if (isValid(getText())) {
            // Leaving the field with valid text always returns to 0.
            setMode(if (mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5) 0 else mode)
        } else {
            // Leaving with invalid text gives 2: normal icon with the message in red.
            setMode(if (mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5) 2 else mode)
        }
    }

    fun setMode(newMode: Int) {
        currentMode = newMode
        // Modes 0-2 show iconResId and 3-5 show errorIconResId. Within each triple the hint is
        // invisible, grey, then red. INVISIBLE keeps the hint's space, so the
        // layout does not jump.
        when (newMode) {
            0 -> {
                headImageView.setImageResource(iconResId)
                errorText.setVisibility(View.INVISIBLE)
                errorText.textColorResource = R.color.color_a5a7a8
            }
            1 -> {
                headImageView.setImageResource(iconResId)
                errorText.setVisibility(View.VISIBLE)
                errorText.textColorResource = R.color.color_a5a7a8
            }
            2 -> {
                headImageView.setImageResource(iconResId)
                errorText.setVisibility(View.VISIBLE)
                errorText.textColorResource = R.color.color_ff6462
            }
            3 -> {
                headImageView.setImageResource(errorIconResId)
                errorText.setVisibility(View.INVISIBLE)
                errorText.textColorResource = R.color.color_a5a7a8
            }
            4 -> {
                headImageView.setImageResource(errorIconResId)
                errorText.setVisibility(View.VISIBLE)
                errorText.textColorResource = R.color.color_a5a7a8
            }
            5 -> {
                headImageView.setImageResource(errorIconResId)
                errorText.setVisibility(View.VISIBLE)
                errorText.textColorResource = R.color.color_ff6462
            }
            else -> setMode(0)
        }
    }

    fun setInputType(inputType: Int) {
        editText.setInputType(inputType)
        mAutoCompleteEdit.setInputType(inputType)
    }

    /**
     * Writes both editors so the text survives a later setIsAutoComplete switch; edits typed
     * afterwards stay only in the editor where they were made.
     */
    fun setText(text: String) {
        editText.setText(text)
        mAutoCompleteEdit.setText(text)
    }

    /**
     * Reads whichever editor is VISIBLE; setIsAutoComplete keeps exactly one of them visible.
     */
    fun getText(): String = if (editText.getVisibility() == View.VISIBLE) editText.getText().toString() else mAutoCompleteEdit.getText().toString()

    /**
     * Forces the unfocused rule, so the field always ends in mode 0 or 2. For example, with a
     * validator that requires non-empty text and an empty field, it shows the red message and
     * returns false. The validator runs twice, once inside refreshMode and once here.
     */
    fun validate(): Boolean {
        refreshMode(false)
        return isValid(getText())
    }

    /**
     * Leaves exactly one editor VISIBLE; GONE on the other also drops it from the frame's
     * measurement.
     */
    fun setIsAutoComplete(isAutoComplete: Boolean) {
        editText.setVisibility(if (isAutoComplete) View.GONE else View.VISIBLE)
        mAutoCompleteEdit.setVisibility(if (isAutoComplete) View.VISIBLE else View.GONE)
    }
}
