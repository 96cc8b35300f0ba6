/*
 * Forwards an Android dialog item click to a Kotlin three-argument function, together with the
 * item labels the listener was built with, so the callback can look up the chosen label by its
 * index.
 */
package app.sign;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function3;

public final class CheckedItemClickListener implements DialogInterface.OnClickListener {
    public final Function3 checkedTodo;
    public final String[] items;

    public CheckedItemClickListener(Function3 checkedTodo, String[] items) {
        this.checkedTodo = checkedTodo;
        this.items = items;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int index) {
        checkedTodo.invoke(items, dialog, Integer.valueOf(index));
    }
}
