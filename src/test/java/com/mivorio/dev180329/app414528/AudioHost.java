package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the audio screens' services under Robolectric, which only records
 * startService and bindService: binds the real AudioService and AudioCacheService, and hands each started service its
 * intent (an IntentService's onHandleIntent runs at once on the calling thread; the two bound
 * services are the bound instances).
 */
final class AudioHost {

    /**
     * Kept across calls: runNextStartedService hands start intents to these bound instances; while
     * null, each start gets a new instance.
     */
    private static AudioService audioService;
    private static AudioCacheService cacheService;

    private AudioHost() {
    }

    /**
     * Creates the AudioService that the screens' bindService calls connect to, and the
     * AudioCacheService that their new Intent(context, AudioCacheService.class) connects to.
     */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        audioService = service;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
        return service;
    }

    /**
     * Ends the AudioService as the system does when its last client unbinds (it was only bound),
     * and creates the one that the next start gets.
     */
    static AudioService restartAudioService() {
        // Only AudioService is replaced; the bind registered in bindAudioService and the
        // cacheService are not renewed here.
        audioService.onDestroy();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        return audioService;
    }

    /** Taps the home screen's entry with the title and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> openFromHome(int titleRes) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        // No break: every entry with the title is clicked. The title must be on the list, else
        // next below is null.
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(titleRes).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        // The screen's class comes from the started intent, which the screen also gets as its own
        // intent.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    /** Long-presses the screen's track row and picks the item with that title from its context menu. */
    static void pickFromRowMenu(Activity screen, int position, int title) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(position).performLongClick());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row menu item " + screen.getString(title));
    }

    /** Runs the started services until none is left; returns the actions of those it ran. */
    static List<String> runStartedServices() throws Exception {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = runNextStartedService()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Runs the next started service and delivers the broadcasts that follow; returns its intent,
     * or null when none is left.
     */
    static Intent runNextStartedService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops only to skip bind intents; it returns after the first service it runs.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // && binds tighter than ||: this skips an AudioService START intent or an
            // AudioCacheService intent without an action.
            if (type == AudioService.class && "com.mivorio.dev180329.app414528.audio.action.START".equals(intent.getAction())
                    || type == AudioCacheService.class && intent.getAction() == null) {
                continue; // Robolectric lists the screens' bind intents among the started ones
            }
            @SuppressWarnings("unchecked")
            Service service = type == AudioService.class && audioService != null ? audioService
                    : type == AudioCacheService.class && cacheService != null ? cacheService
                    : Robolectric.buildService((Class<Service>) type, intent).create().get();
            if (service instanceof IntentService) {
                // getDeclaredMethod does not search superclasses, so the service class must
                // declare onHandleIntent itself.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // Runs on the calling thread, not on a worker.
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Delivers the broadcasts and main-thread tasks the service posted before the intent
            // is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return intent;
        }
        return null;
    }
}
