package app.sign;

import android.content.DialogInterface;
import app.function.q_2;

public final class CheckedItemClickListener implements DialogInterface.OnClickListener {
    public final q_2 checkedTodo;
    public final String[] items;

    public CheckedItemClickListener(q_2 checkedTodo, String[] items) {
        this.checkedTodo = checkedTodo;
        this.items = items;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        q_2 checkedTodo = this.checkedTodo;
        String[] items = this.items;
        checkedTodo.i(items, dialogInterface, Integer.valueOf(i));
    }
}
