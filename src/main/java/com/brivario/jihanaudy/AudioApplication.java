package com.brivario.jihanaudy;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that take none (NetworkUtils, AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
