package widget

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

/**
 * The PIN field of showMultiInputDialog. setKeyBoardType picks the keyboard the input method
 * shows (an InputType class, e.g. TYPE_CLASS_NUMBER); the field's own inputType still decides how
 * the text is shown (masked for a password).
 */
class NumericEditText(context: Context) : EditText(context) {
    private var keyBoardType = 0

    fun setKeyBoardType(type: Int) {
        keyBoardType = type
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        if (keyBoardType != 0) {
            outAttrs.inputType = keyBoardType
        }
        return connection
    }
}
