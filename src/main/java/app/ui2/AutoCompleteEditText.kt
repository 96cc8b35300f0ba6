package app.ui2

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.AutoCompleteTextView

/**
 * The second editor of the input rows (AkaiLoginRegisterInputLayout, AkaiReasonLayout,
 * LoginRegisterInputLayoutV1): an editor with a suggestion drop-down. focusListener hears every
 * focus change, as the rows' plain EditText does through its focus listener.
 */
class AutoCompleteEditText(context: Context) : AutoCompleteTextView(context) {
    var focusListener: ((View, Boolean) -> Unit)? = null

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        focusListener?.invoke(this, focused)
    }
}
