package com.mivorio.dev180329.app414528;

import android.app.Activity;
import android.content.Intent;

/**
 * Moves from one screen of the app to another.
 */
public final class Navigator {
    public static void navigate(Activity from, Intent intent) {
        // Started from the given activity, so no NEW_TASK flag is needed.
        from.startActivity(intent);
    }
}
