/*
 * Converts a dimension value to pixels with DimensionUtils, using the Context that a ContextHolder
 * supplies.
 */
package app.cert;

import android.content.Context;

import app.ui2.ContextHolder;
import dimension.DimensionUtils;

public final class ContextValueResolver {
  public static int resolveContextValue(ContextHolder holder, String name, int value) {
    Context context = holder.getContext();
    return DimensionUtils.getDimensionPixels(context, value);
  }
}
