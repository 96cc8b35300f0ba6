package app.sign;

import app.dialog.AppDialog;
import app.dialog.DialogAction;
import app.function.p_2;

public final class ButtonActionListener implements DialogAction.DialogButtonListener {
    // Variant selector; every variant runs the same action here
    public final int kind;
    public final p_2 btnAction;

    public ButtonActionListener(p_2 btnAction, int kind) {
        this.kind = kind;
        this.btnAction = btnAction;
    }

    @Override // app.dialog.DialogAction.DialogButtonListener
    public final void onButtonClick(AppDialog appDialog, int i) {
        p_2 btnAction = this.btnAction;
        btnAction.j(appDialog, Integer.valueOf(i));
    }
}
