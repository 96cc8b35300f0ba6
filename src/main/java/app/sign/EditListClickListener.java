/*
 * Handles a QMUI dialog button click by passing the list it was built with, the dialog and the
 * button index to a Kotlin three-argument function, closing the dialog first for some variants.
 */
package app.sign;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import kotlin.jvm.functions.Function3;
import java.util.ArrayList;

public final class EditListClickListener implements QMUIDialogAction.ActionListener {
    // Variant selector; variants 0 and 2 close the dialog before the callback
    public final int kind;
    public final Function3 onBtnClick;
    public final ArrayList editList;

    public EditListClickListener(Function3 onBtnClick, ArrayList editList, int kind) {
        this.kind = kind;
        this.onBtnClick = onBtnClick;
        this.editList = editList;
    }

    @Override // com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener
    public final void onClick(QMUIDialog dialog, int index) {
        // A null dialog skips both the dismissal and the callback.
        if (dialog != null) {
            if (kind == 0 || kind == 2) {
                // Because the dialog is dismissed first, it is already closing when the callback
                // runs.
                dialog.dismiss();
            }
            onBtnClick.invoke(editList, dialog, Integer.valueOf(index));
        }
    }
}
