package c.c.b.c;

/**
 * Stand-in for the remote-config and in-app-update libraries' entry points, which cannot be had
 * here: L gives the remote config (one per process), O checks the update module was given, and
 * a_4 holds the update component.
 */
public final class a {
    /** The in-app-update component, made once under this class's lock. */
    public static c.c.b.d.a.a.r a_4;

    private static c.c.d.z.f_2 remoteConfig;

    private a() {
    }

    /** The remote config of the app (one per process). */
    public static synchronized c.c.d.z.f_2 L(c.c.d.w.a app) {
        if (remoteConfig == null) {
            remoteConfig = new c.c.d.z.f_2();
        }
        return remoteConfig;
    }

    /** Throws an IllegalStateException if the module is null. */
    public static void O(Object module, Class<?> type) {
        if (module == null) {
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
        }
    }
}
