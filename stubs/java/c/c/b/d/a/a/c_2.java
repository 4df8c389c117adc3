package c.c.b.d.a.a;

/**
 * Stand-in for the in-app-update library's AppUpdateOptions, which cannot be had here.
 */
public final class c_2 {
    private c_2() {
    }

    /** The default options for the update type. */
    public static c_2 c(int updateType) {
        return new c_2();
    }
}
