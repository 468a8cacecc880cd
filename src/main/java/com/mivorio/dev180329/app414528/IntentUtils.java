package com.mivorio.dev180329.app414528;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand links to other apps, or to this app's own screens. */
public class IntentUtils {

    /** The build's switch for the gallery's "Set as wallpaper": this build offers it. */
    public static boolean isWallpaperDisabled() {
        return false;
    }
    static final String NAVIGATION_PAGE = "com.mivorio.dev180329.app414528.NAVIGATION_PAGE";

    /** Opens the URL in whichever app views it; throws ActivityNotFoundException when none does. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, since the view starts outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an app link, mivorio:<screen class>[/<page>], in that screen of this app, passing the
     * page as NAVIGATION_PAGE; false when the app has no such screen.
     */
    public static boolean handleAppLink(Activity activity, Uri uri) {
        // Example: for mivorio:Gallery51031/2 the target is "Gallery51031/2", the class
        // <package>.Gallery51031 and the page "/2", slash included.
        String target = uri.getSchemeSpecificPart();
        int slash = target.indexOf('/');
        Intent intent = new Intent().setClassName(activity,
                activity.getPackageName() + "." + (slash < 0 ? target : target.substring(0, slash)));
        // Checked first, so an unknown screen returns false instead of throwing
        // ActivityNotFoundException.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        if (slash >= 0) {
            intent.putExtra(NAVIGATION_PAGE, target.substring(slash));
        }
        activity.startActivity(intent);
        return true;
    }

    /** An intent that sends a message to the address of an sms: or smsto: link. */
    public static Intent createExternalIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
