package c.c.d.z;

import c.c.d.z.p.m;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the remote-config service's client, which cannot be had here. Values are fetched
 * from a local file (see c.c.d.z.p.g_2), activated by c.c.d.z.b, and read by a(key).
 */
public final class f_2 {
    private static final Set<String> TRUE = Set.of("true", "1", "yes", "on");

    /** Runs its work directly. */
    public final Executor b = Runnable::run;
    /** The fetch handler. */
    public final c.c.d.z.p.k_2 f = new c.c.d.z.p.k_2();
    /** The get-parameter handler. */
    public final m g = new m();

    /**
     * getBoolean: the activated value, else the default, else false. "true", "1", "yes" and "on"
     * (any case) are true.
     */
    public boolean a(String key) {
        String value = m.c(g.c_4, key);
        if (value == null) {
            value = m.c(g.d, key);
        }
        return value != null && TRUE.contains(value.toLowerCase(Locale.ROOT));
    }
}
