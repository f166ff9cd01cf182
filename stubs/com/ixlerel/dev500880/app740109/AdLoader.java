package com.ixlerel.dev500880.app740109;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad and leaves the
 * screens' ad containers empty.
 */
public class AdLoader {

    /** Would put a content ad into the container; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would drop the ads loaded so far; there are none. */
    public static void reset() {
    }
}
