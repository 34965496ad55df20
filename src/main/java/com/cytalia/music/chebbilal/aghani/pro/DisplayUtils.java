/*
 * Reads grid sizing from resources, so the values can differ per device configuration through
 * resource qualifiers.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.content.Context;

/**
 * The grid settings that ColumnGridLayoutManager fits its columns with.
 */
public final class DisplayUtils {

   private DisplayUtils() {
   }

   static boolean shouldFitColumns(Context context) {
      return context.getResources().getBoolean(R.bool.fit_grid_columns);
   }

   /** The target width of a row of the manager's base column count, in pixels. */
   static int getTargetWidth(Context context) {
      // getDimensionPixelSize converts the dimension to whole pixels for the current display.
      return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
   }
}
