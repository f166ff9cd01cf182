package com.ixlerel.dev500880.app740109;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * What kind of link a URI is, and how to show it.
 */
public class UriUtils {

    /** Schemes the WebView loads itself or the website screen routes by name. */
    private static final List<String> ROUTED_SCHEMES = Arrays.asList("http", "https", "file", "content",
            "about", "data", "javascript", "blob", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");

    /** Whether only another app can open the URI: its scheme is neither loaded in place nor routed. */
    public static boolean needsExternalApp(Uri uri) {
        return uri.getScheme() != null && !ROUTED_SCHEMES.contains(uri.getScheme());
    }

    /** The URI as a reader sees it, escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display string without its scheme, "www." and trailing slash. */
    public static String simplify(String display) {
        return display.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://(www\\.)?", "").replaceFirst("/$", "");
    }

    /** A tel: link as the dialer takes it: the number without a leading "//". */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }

    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }
}
