/*
 * Callback contract that receives a view together with its left, top, right and bottom edges.
 */
package app.ui.behavior;

import android.view.View;

public interface LayoutChangeListener {
    void onLayoutChange(View view, int left, int top, int right, int bottom);
}
