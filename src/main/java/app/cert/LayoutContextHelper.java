package app.cert;

import android.content.Context;
import android.widget.LinearLayout;

import helper.ViewUtils;

public final class LayoutContextHelper {

  /**
   * poFilepath is unused. The theme overlay is applied to the context found from the layout's
   * root.
   */
  public static Context getLayoutContext(
      LinearLayout layout, int themeOverlay, String poFilepath) {
    Context rootContext = ViewUtils.findRoot(layout);
    return ViewUtils.getThemedContext(rootContext, themeOverlay);
  }

  public static Context getLayoutContext(LinearLayout layout, int themeOverlay) {
    return getLayoutContext(layout, themeOverlay, null);
  }
}
