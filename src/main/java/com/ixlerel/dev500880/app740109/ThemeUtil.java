package com.ixlerel.dev500880.app740109;

import android.content.Context;

/**
 * Theme and layout values the screens read from resources.
 */
public class ThemeUtil {

    /** Whether grids pick their column count from their width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid_columns);
    }

    /** The reference width of a grid, in pixels. */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
