/*
 * Forwards a QMUI dialog button click to a Kotlin two-argument function, so that a lambda can be
 * used wherever the QMUI action listener interface is expected.
 */
package app.sign;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import kotlin.jvm.functions.Function2;

public final class ButtonActionListener implements QMUIDialogAction.ActionListener {
    // Variant selector; every variant runs the same action here
    public final int kind;
    public final Function2 btnAction;

    public ButtonActionListener(Function2 btnAction, int kind) {
        this.kind = kind;
        this.btnAction = btnAction;
    }

    @Override // com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener
    public final void onClick(QMUIDialog dialog, int index) {
        // The index is boxed because the generic function only accepts objects.
        btnAction.invoke(dialog, Integer.valueOf(index));
    }
}
