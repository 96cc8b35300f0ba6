package app.sign;

import app.dialog.AppDialog;
import app.dialog.DialogAction;
import app.function.q_2;
import java.util.ArrayList;

public final class EditListClickListener implements DialogAction.DialogButtonListener {
    // Variant selector; variants 0 and 2 close the dialog before the callback
    public final int kind;
    public final q_2 onBtnClick;
    public final ArrayList editList;

    public EditListClickListener(q_2 onBtnClick, ArrayList editList, int kind) {
        this.kind = kind;
        this.onBtnClick = onBtnClick;
        this.editList = editList;
    }

    @Override // app.dialog.DialogAction.DialogButtonListener
    public final void onButtonClick(AppDialog appDialog, int i) {
        q_2 onBtnClick = this.onBtnClick;
        ArrayList editList = this.editList;
        // A null dialog skips both the dismiss and the callback, so the click is dropped.
        if (appDialog != null) {
            if (kind == 0 || kind == 2) {
                appDialog.dismiss();
            }
            // Kinds other than 0 and 2 leave the dialog showing while the callback runs.
            onBtnClick.i(editList, appDialog, Integer.valueOf(i));
        }
    }
}
