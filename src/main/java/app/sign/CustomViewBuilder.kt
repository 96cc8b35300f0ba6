/*
 * A QMUI dialog builder whose body is whatever view the caller puts in contentView, so that
 * property must be set before the builder makes its content, since reading an unset lateinit
 * throws.
 */
package app.sign

import android.content.Context
import android.view.View
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView

class CustomViewBuilder(context: Context) : QMUIDialogBuilder<CustomViewBuilder>(context) {
    lateinit var contentView: View

    override fun onCreateContent(dialog: QMUIDialog, parent: QMUIDialogView, context: Context): View {
        return contentView
    }
}
