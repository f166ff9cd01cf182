package com.ixlerel.dev500880.app740109;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps.
 */
public class IntentHelper {

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the URI in the app that views it; false when no app does. */
    public static boolean openUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms: or smsto: link (both schemes name a message to write). */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
