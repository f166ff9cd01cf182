package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the app the screens read, show or share.
 */
public class AppInfo {

    /** The theme mode in use: Configuration.UI_MODE_NIGHT_YES, _NO or _UNDEFINED. */
    public static int getThemeMode(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** The theme's accent colour (colorAccent). */
    public static int getAccentColor(Context context) {
        return ThemeUtil.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name as it is shared ("listening to ..."); the int is the caller's key and changes nothing. */
    public static String getShareName(Context context, int key) {
        return context.getString(R.string.app_name);
    }
}
