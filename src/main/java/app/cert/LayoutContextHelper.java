/*
 * Gets a LinearLayout's Context through Anko internals and wraps it with the given theme overlay
 * where Anko sees a need. The two-argument overload passes a null path to the three-argument form.
 */
package app.cert;

import android.content.Context;
import android.widget.LinearLayout;

import org.jetbrains.anko.internals.AnkoInternals;

public final class LayoutContextHelper {

  public static Context getLayoutContext(
      LinearLayout layout, int themeOverlay, String poFilepath) {
    Context rootContext = AnkoInternals.INSTANCE.getContext(layout);
    return AnkoInternals.INSTANCE.wrapContextIfNeeded(rootContext, themeOverlay);
  }

  public static Context getLayoutContext(LinearLayout layout, int themeOverlay) {
    return getLayoutContext(layout, themeOverlay, null);
  }
}
