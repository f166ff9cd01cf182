package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager whether the network lets the cache work. AudioCacheService
 * hands over the application context when it is created; everything that asks runs after that.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is up. */
    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Cached files count only while connected, as the cache service downloads and deletes only then. */
    public static boolean isCacheAvailable() {
        return isConnected();
    }

    /** Queued downloads start only on a network that is not metered, such as Wi-Fi. */
    public static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
