package c.c.d.z;

import java.util.concurrent.Callable;

/**
 * Stand-in for the remote-config service's task that applies settings, which cannot be had here:
 * it stores the minimum fetch interval in the fetch handler's metadata.
 */
public final class e_2 implements Callable<Void> {
    private final f_2 remoteConfig;
    private final k_2 settings;

    public e_2(f_2 remoteConfig, k_2 settings) {
        this.remoteConfig = remoteConfig;
        this.settings = settings;
    }

    @Override
    public Void call() {
        remoteConfig.f.g.a.putLong("minimum_fetch_interval_in_seconds", settings.minimumFetchInterval);
        return null;
    }
}
