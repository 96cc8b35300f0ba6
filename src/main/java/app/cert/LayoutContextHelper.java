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
      LinearLayout layout, int recyclerViewThemeOverlay, String poFilepath) {
    Context contentView = ViewUtils.findRoot(layout);
    Context themedContext = ViewUtils.getThemedContext(contentView, recyclerViewThemeOverlay);
    return themedContext;
  }

  public static Context getLayoutContext(LinearLayout layout, int recyclerViewThemeOverlay) {
    return getLayoutContext(layout, recyclerViewThemeOverlay, null);
  }
}
