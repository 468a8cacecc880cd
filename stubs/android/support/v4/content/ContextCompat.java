// Stands in for android.support.v4.content.ContextCompat (support library): the permission check
// and the foreground-service start, handed on to the platform Context (API 23+ / 26+).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The library falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
