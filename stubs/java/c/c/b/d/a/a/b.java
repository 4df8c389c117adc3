package c.c.b.d.a.a;

import android.app.Activity;

import c.c.b.d.a.h.o;

/**
 * Stand-in for the in-app-update library's AppUpdateManager, which cannot be had here: the store
 * answers that no update is available.
 */
public final class b {
    b() {
    }

    /** getAppUpdateInfo: a task that succeeds with no update available. */
    public o<a> a() {
        return new o<>(new a());
    }

    /** startUpdateFlowForResult: launches nothing. */
    public void b(a info, int updateType, Activity activity, int requestCode) {
    }
}
