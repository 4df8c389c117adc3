package c.c.d.z.p;

import android.util.Log;

import java.util.Properties;

/**
 * Stand-in for the remote-config service's get-parameter handler, which cannot be had here.
 */
public final class m {
    /** The activated values. */
    public final ConfigCache c_4 = new ConfigCache();
    /** The defaults (none here). */
    public final ConfigCache d = new ConfigCache();

    /** The cache's string for the key, or null. */
    public static String c(ConfigCache cache, String key) {
        return cache.values.getProperty(key);
    }

    /** The cache's values. */
    public static Properties b(ConfigCache cache) {
        return cache.values;
    }

    /** Logs that no value of the type exists for the key. */
    public static void d(String key, String type) {
        Log.w("remote-config", "No value of type " + type + " for key " + key);
    }

    /** Tells listeners that the key was read from the values: the stand-in has none. */
    public void a(String key, Properties values) {
    }
}
