/*
 * Handles a QMUI edit-text dialog button click by taking the text field from the builder that
 * created the dialog and passing it, with the dialog and the button index, to a Kotlin
 * three-argument function.
 */
package app.sign;

import android.widget.EditText;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import kotlin.jvm.functions.Function3;

public final class EditTextClickListener implements QMUIDialogAction.ActionListener {
    // Variant selector; variant 0 closes the dialog before the callback
    public final int kind;
    public final Function3 onBtnClick;
    public final QMUIDialog.EditTextDialogBuilder dialogBuilder;

    public EditTextClickListener(Function3 onBtnClick, QMUIDialog.EditTextDialogBuilder dialogBuilder, int kind) {
        this.kind = kind;
        this.onBtnClick = onBtnClick;
        this.dialogBuilder = dialogBuilder;
    }

    @Override // com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener
    public final void onClick(QMUIDialog dialog, int index) {
        // A null dialog means nothing happens, not even dismissal.
        if (dialog != null) {
            if (kind == 0) {
                dialog.dismiss();
            }
            // The field is fetched from the builder at click time, so the callback receives the
            // widget that belongs to this dialog.
            EditText editText = dialogBuilder.getEditText();
            onBtnClick.invoke(editText, dialog, Integer.valueOf(index));
        }
    }
}
