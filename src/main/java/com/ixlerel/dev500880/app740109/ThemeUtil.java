package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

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

    /** The resource id a theme attribute of the context points at; 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute of the context holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The background colour (android:colorBackground) of a theme or theme overlay. */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour halfway faded into the background, for controls that are off. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }
}
