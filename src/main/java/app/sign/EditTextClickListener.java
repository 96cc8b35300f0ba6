package app.sign;

import android.widget.EditText;
import app.dialog.AppDialog;
import app.dialog.DialogAction;
import app.function.q_2;

public final class EditTextClickListener implements DialogAction.DialogButtonListener {
    // Variant selector; variant 0 closes the dialog before the callback
    public final int kind;
    public final q_2 onBtnClick;
    public final AppDialog.DialogInputHolder this_with;

    public EditTextClickListener(q_2 onBtnClick, AppDialog.DialogInputHolder dialogInputHolder, int kind) {
        this.kind = kind;
        this.onBtnClick = onBtnClick;
        this.this_with = dialogInputHolder;
    }

    @Override // app.dialog.DialogAction.DialogButtonListener
    public final void onButtonClick(AppDialog appDialog, int i) {
        q_2 onBtnClick = this.onBtnClick;
        AppDialog.DialogInputHolder dialogInputHolder = this.this_with;
        // With a null dialog nothing happens, not even the callback.
        if (appDialog != null) {
            if (kind == 0) {
                appDialog.dismiss();
            }
            // Read at click time, so the callback gets the holder's current editText, which may be
            // null.
            EditText editText = dialogInputHolder.editText;
            onBtnClick.i(editText, appDialog, Integer.valueOf(i));
        }
    }
}
