/*
 * Reads elevation-overlay theme attributes once from a Context into final fields. Overlays default
 * to disabled and both colors default to 0 when an attribute is absent.
 */
package elevation;

import android.content.Context;

import com.briralia.sclandroidclient.R;

import attr.AttrUtils;
import app.account.SecurityUtilsKt;

public class ElevationOverlayConfig {

  public final boolean enabled;
  public final int overlayColor;
  public final int surfaceColor;
  public final float density;

  public ElevationOverlayConfig(Context context) {
    this.enabled =
        AttrUtils.getBoolean(context, R.attr.elevationOverlayEnabled, false);
    this.overlayColor = SecurityUtilsKt.resolveAttrData(context, R.attr.elevationOverlayColor, 0);
    this.surfaceColor = SecurityUtilsKt.resolveAttrData(context, R.attr.colorSurface, 0);
    // Density is the display scale factor; for example, it is 2.0 on a 320 dpi screen, where 1 dp
    // is 2 pixels.
    this.density = context.getResources().getDisplayMetrics().density;
  }
}
