package app.sign;

import android.content.DialogInterface;
import app.function.a_2;

public final class DismissListener implements DialogInterface.OnDismissListener {
    // Variant selector; every variant runs the same callback here
    public final int kind;
    public final a_2 callback;

    public DismissListener(a_2 function0, int i) {
        this.kind = i;
        this.callback = function0;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        a_2 function0 = this.callback;
        // A null callback is allowed and makes dismissal a no-op; kind is never read.
        if (function0 != null) {
            function0.c();
        }
    }
}
