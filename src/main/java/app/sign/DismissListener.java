/*
 * Runs a Kotlin no-argument callback when an Android dialog is dismissed, letting a lambda stand
 * in for the listener interface; a null callback turns dismissal into a no-op rather than a crash.
 */
package app.sign;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

public final class DismissListener implements DialogInterface.OnDismissListener {
    // Variant selector; every variant runs the same callback here
    public final int kind;
    public final Function0 callback;

    public DismissListener(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        if (callback != null) {
            callback.invoke();
        }
    }
}
