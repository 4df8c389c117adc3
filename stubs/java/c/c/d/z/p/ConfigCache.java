package c.c.d.z.p;

import c.c.b.b.i.i_2;

import java.util.Properties;

/**
 * Stand-in for the remote-config service's value caches (fetched, activated, defaults), which
 * cannot be had here. The app never names this type, so it keeps a plain name.
 */
public final class ConfigCache {
    /** The values; replaced whole, never changed in place. */
    public volatile Properties values = new Properties();

    /** A task of the values. */
    public i_2<Properties> b() {
        return i_2.forResult(values);
    }
}
