package c.c.d.z.p;

import c.c.b.b.i.i_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the remote-config service's fetch, which cannot be had here. Every fetch reads the
 * Java properties file (UTF-8) named by the system property "remoteconfig.file" into the fetched
 * values. When the property is unset or the file cannot be read, the fetch fails and the fetched
 * values stay as they were. The minimum fetch interval is not enforced.
 */
public final class g_2 implements i_2.Continuation<Properties, Properties> {
    /** The setting: the path of the properties file to fetch from. */
    private static final String SOURCE_PROPERTY = "remoteconfig.file";

    private final k_2 fetchHandler;

    public g_2(k_2 fetchHandler, long minimumFetchInterval) {
        this.fetchHandler = fetchHandler;
    }

    @Override
    public i_2<Properties> then(i_2<Properties> cached) throws IOException {
        String path = System.getProperty(SOURCE_PROPERTY);
        if (path == null) {
            throw new IOException(SOURCE_PROPERTY + " is not set");
        }
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        fetchHandler.e.values = values;
        return i_2.forResult(values);
    }
}
