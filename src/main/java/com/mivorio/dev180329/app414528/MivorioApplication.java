package com.mivorio.dev180329.app414528;

import android.app.Application;
import android.content.Context;

/** The application; it keeps its context for code that has no other at hand. */
public class MivorioApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until Application.onCreate has run, e.g. in content providers created before it.
        return appContext;
    }
}
