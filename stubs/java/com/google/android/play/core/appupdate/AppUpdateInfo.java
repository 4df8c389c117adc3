package com.google.android.play.core.appupdate;

/**
 * Stand-in for the in-app-update library's AppUpdateInfo, which cannot be had here: no update is
 * available.
 */
public final class AppUpdateInfo {
    AppUpdateInfo() {
    }

    /** 1, no update available. */
    public int updateAvailability() {
        return 1;
    }

    public int updatePriority() {
        return 0;
    }

    /** False: with no update available, no update type is allowed. */
    public boolean isUpdateTypeAllowed(int updateType) {
        // Ignores the type, which the library checks.
        return false;
    }
}
