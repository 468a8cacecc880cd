/*
 * Starts the app as the launcher would and can optionally tap a home entry chosen by its title. It
 * then dumps what the resulting screen shows. Local services and the media store provider are set
 * up first, because screens may use them as soon as they start. Each activity start is followed by
 * running the services it started. The visible texts are printed depth-first, and the decor view
 * is drawn into a bitmap; the NATIVE graphics mode lets the drawing produce real pixels.
 */
package com.mivorio.dev180329.app414528;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (the host): the manifest's launcher activity, then the home
 * entry named by -Dscreen=<title> when given. Prints the texts the screen shows and writes
 * target/screen.png. Run: mvn -q test -Dtest=StartApp [-Dscreen=<title>]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The audio screens' remote tracks and feed, and their services (see AudioHost)
        standin.LocalWebServer.start();
        // The device's media store, where the gallery's Set as wallpaper registers its copy
        Robolectric.setupContentProvider(standin.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Runs before the first activity start, so screens that bind the audio service find it in
        // place.
        AudioHost.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity activity = start(Class.forName(launcher), launch);

        String screen = System.getProperty("screen");
        // An empty -Dscreen is treated the same as a missing one, and the launcher screen is
        // reported.
        if (screen != null && !screen.isEmpty()) {
            // Takes the first AdapterView found depth-first. If the home screen has none, list is
            // null and this throws.
            AdapterView<?> list = find(activity.getWindow().getDecorView(), AdapterView.class);
            for (int i = 0; i < list.getCount(); i++) {
                if (screen.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    // Every row whose text equals the title is clicked; only the first intent
                    // started is then taken below.
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A null result means no row matched the title, so nothing was started.
            if (next == null) {
                throw new IllegalArgumentException("No home entry named " + screen);
            }
            activity = start(Class.forName(next.getComponent().getClassName()), next);
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        View decor = activity.getWindow().getDecorView();
        // Relies on setup() having laid out the decor, since createBitmap throws for a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the module root.
        new java.io.File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * The class comes from a name string, so the cast is unchecked; a class that is not an
     * Activity would fail later, when it is used as one.
     */
    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        AudioHost.runStartedServices();
        return activity;
    }

    /**
     * Depth-first preorder search. It returns the view itself if it matches, else the first match
     * among its children in child order, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree. TextView subclasses such
     * as buttons print their text when it is non-empty, and a WebView prints its current URL.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [web page] " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
