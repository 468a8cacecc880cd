package com.mivorio.dev180329.app414528;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Plays the system's part for the audio screens' services under Robolectric, which only records
 * startService and bindService: binds the real AudioService, and hands each started service its
 * intent (an IntentService's onHandleIntent runs at once on the calling thread; AudioService is the
 * bound one).
 */
final class AudioHost {

    private static AudioService audioService;

    private AudioHost() {
    }

    /** Creates the AudioService that every bindService of the app connects to. */
    static AudioService bindAudioService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        audioService = service;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Runs the started services until none is left, delivering their broadcasts in between. */
    static void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = type == AudioService.class && audioService != null ? audioService
                    : Robolectric.buildService((Class<Service>) type, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
