/*
 * Answers at once, launching no update flow, unlike the library.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for the in-app-update library's AppUpdateManager, which cannot be had here: the store
 * answers that no update is available.
 */
public final class AppUpdateManager {
    AppUpdateManager() {
    }

    /** A task that succeeds with no update available. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo());
    }

    /** Launches nothing. */
    public void startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
    }
}
