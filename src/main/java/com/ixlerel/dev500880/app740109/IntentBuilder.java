package com.ixlerel.dev500880.app740109;

import android.net.Uri;

/**
 * Makes the data of the intents that open links in other apps.
 */
public class IntentBuilder {

    /** The URI an intent carries for a link; the code number changes nothing. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The URI to hand to another app for a link the WebView does not load. */
    public static Uri toIntentUri(Uri uri) {
        return uri;
    }
}
