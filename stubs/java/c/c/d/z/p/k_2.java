package c.c.d.z.p;

import android.os.Bundle;

import java.util.concurrent.Executor;

/**
 * Stand-in for the remote-config service's fetch handler, which cannot be had here.
 */
public final class k_2 {
    /** The default minimum fetch interval in seconds (twelve hours). The stand-in does not enforce it. */
    public static final long i = 43200L;

    /** Runs its work directly. */
    public final Executor c_4 = Runnable::run;
    /** The fetched values. */
    public final ConfigCache e = new ConfigCache();
    /** The fetch metadata. */
    public final Metadata g = new Metadata();

    /** The fetch metadata: a holds settings such as "minimum_fetch_interval_in_seconds". */
    public static final class Metadata {
        public final Bundle a = new Bundle();

        private Metadata() {
        }
    }
}
