package app.sign;

import android.content.DialogInterface;
import app.function.a_2;

public final class ShowListener implements DialogInterface.OnShowListener {
    // Variant selector; every variant runs the same callback here
    public final int kind;
    public final a_2 callback;

    public ShowListener(a_2 function0, int i) {
        this.kind = i;
        this.callback = function0;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        a_2 function0 = this.callback;
        // A null callback makes showing a no-op; kind plays no part.
        if (function0 != null) {
            function0.c();
        }
    }
}
