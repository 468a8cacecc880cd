package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's network state from the application context.
 */
public class NetworkChecker {
    private static NetworkInfo activeNetwork() {
        // Must run after MivorioApplication.onCreate, which sets the context.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager counts as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    // True while a network connection is up
    public static boolean hasNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    // True while the connection in use is Wi-Fi
    public static boolean hasWifi() {
        NetworkInfo info = activeNetwork();
        // True only when the active connection is Wi-Fi; a connected Wi-Fi that is not the active
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
