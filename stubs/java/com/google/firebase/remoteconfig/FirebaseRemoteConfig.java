package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the remote-config service's client, which cannot be had here. A fetch reads the
 * Java properties file (UTF-8) named by the system property "remoteconfig.file"; when the
 * property is unset or the file cannot be read, the fetch fails and the activated values stay as
 * they were. There are no defaults.
 */
public final class FirebaseRemoteConfig {
    /** The setting: the path of the properties file to fetch from. */
    private static final String SOURCE_PROPERTY = "remoteconfig.file";
    /**
     * Lacks "t" and "y", which the library also reads as true.
     */
    private static final Set<String> TRUE = Set.of("true", "1", "yes", "on");
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The activated values; replaced whole, never changed in place. */
    private volatile Properties activated = new Properties();

    private FirebaseRemoteConfig() {
    }

    /** The remote config of the app (one per process). */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Fetches the values and makes them the ones read. */
    public Task<Boolean> fetchAndActivate() {
        // Blocks the calling thread on file I/O, unlike the library's async fetch.
        String path = System.getProperty(SOURCE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IOException(SOURCE_PROPERTY + " is not set"));
        }
        Properties fetched = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            fetched.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        activated = fetched;
        // Always true, even when values are unchanged; the library gives false when nothing new
        // was activated.
        return Tasks.forResult(true);
    }

    /** The activated value, else an empty string. */
    public String getString(String key) {
        return activated.getProperty(key, "");
    }

    /** The activated value, else false. "true", "1", "yes" and "on" (any case) are true. */
    public boolean getBoolean(String key) {
        return TRUE.contains(getString(key).toLowerCase(Locale.ROOT));
    }
}
