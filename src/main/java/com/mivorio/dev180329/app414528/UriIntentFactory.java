package com.mivorio.dev180329.app414528;

import android.net.Uri;

/** The URIs the web screens hand to other apps. */
public class UriIntentFactory {

    /**
     * The URI to put in an intent for the given flags. No flag code changes the URI itself, so it
     * is handed on as it is.
     */
    public static Uri applyFlags(Uri uri, int flags) {
        return uri;
    }

    /** The target of a redirect link (its url parameter), else the link itself. */
    public static Uri toExternalUri(Uri uri) {
        // getQueryParameter returns the value decoded and throws UnsupportedOperationException on
        // an opaque URI such as mailto:, so callers pass hierarchical links.
        String target = uri.getQueryParameter("url");
        return target != null ? Uri.parse(target) : uri;
    }
}
