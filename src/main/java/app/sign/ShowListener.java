/*
 * Runs a Kotlin no-argument callback when an Android dialog is shown, letting a lambda stand in
 * for the listener interface; with a null callback, showing the dialog triggers nothing.
 */
package app.sign;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

public final class ShowListener implements DialogInterface.OnShowListener {
    // Variant selector; every variant runs the same callback here
    public final int kind;
    public final Function0 callback;

    public ShowListener(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        if (callback != null) {
            callback.invoke();
        }
    }
}
