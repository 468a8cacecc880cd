package com.mivorio.dev180329.app414528;

import android.app.Activity;
import android.content.Intent;

/**
 * What this device offers for setting a wallpaper from a picture.
 */
public final class WallpaperSupport {
    /** Other apps can take a picture through ACTION_ATTACH_DATA ("set picture as") on every supported version. */
    public static boolean supportsSetAs() {
        return true;
    }

    /** No other app route is relied on: when the "set as" chooser fails, the picture goes to WallpaperManager directly. */
    public static boolean hasFallback() {
        return false;
    }

    /** Opens the system's wallpaper picker. */
    public static void launchFallback(Activity activity) {
        // startActivity throws ActivityNotFoundException when no installed app handles
        // ACTION_SET_WALLPAPER; the caller must be ready for it.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
