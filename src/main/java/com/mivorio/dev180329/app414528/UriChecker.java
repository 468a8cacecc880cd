package com.mivorio.dev180329.app414528;

import android.net.Uri;

/** Rules that sort the links a web screen meets. */
public class UriChecker {
    static final String APP_SCHEME = "mivorio";
    static final int DISPLAY_LENGTH = 60;

    /** A link into this app (scheme mivorio:). */
    public static boolean isAppLink(Uri uri) {
        // getScheme is null for a relative link; with the constant first, equals then gives false
        // instead of throwing.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** The link as a reader sees it, escapes decoded. */
    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long display string for a toast. */
    public static String formatForDisplay(String text) {
        // Cut to 59 characters plus the ellipsis, so the result is never longer than 60: a
        // 100-character link becomes 59 characters and "…".
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** Web pages and bundled files stay inside the WebView. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The number of a tel: link as a dialer URI, its escapes decoded and encoded afresh. */
    public static Uri toDialerUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
