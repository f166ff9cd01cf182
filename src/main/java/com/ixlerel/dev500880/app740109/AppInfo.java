package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the app the screens read.
 */
public class AppInfo {

    /** The theme mode in use: Configuration.UI_MODE_NIGHT_YES, _NO or _UNDEFINED. */
    public static int getThemeMode(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
