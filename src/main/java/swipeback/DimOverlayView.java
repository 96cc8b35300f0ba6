/*
 * Repaints a list of decor views onto this view, drawing entries from last to first so earlier
 * entries end up on top. Before each entry that has window params and is not suppressed, the whole
 * canvas gets a black layer at that window's dim amount, and the view is then drawn at its screen
 * position. When rotated is set, the canvas is first moved down by the view height and turned 90
 * degrees counterclockwise.
 */
package swipeback;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DimOverlayView extends View {
    public boolean rotated = false;
    public ArrayList<DecorView> decorViews;

    public DimOverlayView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (decorViews == null || decorViews.size() <= 0) {
            return;
        }
        if (rotated) {
            canvas.translate(0, getHeight());
            canvas.rotate(-90, 0, 0);
        }
        for (int i = decorViews.size() - 1; i >= 0; --i) {
            DecorView decorView = decorViews.get(i);
            View view = decorView.decorView.get();
            if (view == null) {
                continue;
            }
            if (decorView.suppressDim || decorView.layoutParams == null) {
                view.draw(canvas);
                continue;
            }
            // dimAmount is scaled to 0-255 and moved into the alpha byte; e.g. 0.5 gives 127, so
            // the fill is 0x7F000000, a half-transparent black.
            int alpha = (int) (decorView.layoutParams.dimAmount * 255) << 24;
            int color = 0;
            canvas.drawColor(color | alpha);
            view.getLocationOnScreen(decorView.location);
            canvas.translate(decorView.location[0], decorView.location[1]);
            view.draw(canvas);
            canvas.translate(-decorView.location[0], -decorView.location[1]);
        }
    }

    public static class DecorView {
        public WindowManager.LayoutParams layoutParams;
        public WeakReference<View> decorView;
        public boolean suppressDim;
        public int[] location = new int[2];

        public DecorView(View decorView, WindowManager.LayoutParams layoutParams, boolean suppressDim) {
            this.decorView = new WeakReference<>(decorView);
            this.layoutParams = layoutParams;
            this.suppressDim = suppressDim;
        }
    }
}
