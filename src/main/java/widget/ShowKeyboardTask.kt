package widget

import android.widget.EditText
import com.qmuiteam.qmui.util.QMUIKeyboardHelper

/**
 * Posted to an input field: focuses it and opens the soft keyboard.
 */
class ShowKeyboardTask(private val editText: EditText) : Runnable {
    override fun run() {
        QMUIKeyboardHelper.showKeyboard(editText, false)
    }
}
