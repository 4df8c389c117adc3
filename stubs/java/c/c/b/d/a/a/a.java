package c.c.b.d.a.a;

/**
 * Stand-in for the in-app-update library's AppUpdateInfo, which cannot be had here: no update is
 * available.
 */
public final class a {
    a() {
    }

    /** Update availability: 1, no update available. */
    public int o() {
        return 1;
    }

    /** Update priority: 0. */
    public int p() {
        return 0;
    }

    /** What starts the update with the options: null, as no update is available. */
    public Object j(c_2 options) {
        return null;
    }
}
