package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for the in-app-update library's factory, which cannot be had here.
 */
public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        // The context is ignored, unlike the library.
        return new AppUpdateManager();
    }
}
