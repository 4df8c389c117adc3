package c.c.d.z;

import c.c.b.b.i.i_2;

import java.util.Properties;

/**
 * Stand-in for the remote-config service's activate step, which cannot be had here: it copies the
 * fetched values to the activated ones.
 */
public final class b implements i_2.SuccessContinuation<Void, Boolean> {
    private final f_2 remoteConfig;

    public b(f_2 remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public i_2<Boolean> then(Void unused) {
        remoteConfig.g.c_4.values = (Properties) remoteConfig.f.e.values.clone();
        return i_2.forResult(true);
    }
}
