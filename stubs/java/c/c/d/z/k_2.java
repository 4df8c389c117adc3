package c.c.d.z;

/**
 * Stand-in for the remote-config service's settings, which cannot be had here; b is their
 * builder.
 */
public final class k_2 {
    final long minimumFetchInterval;

    public k_2(b builder, Object unused) {
        this.minimumFetchInterval = builder.a;
    }

    /** The settings' builder. */
    public static final class b {
        /** The minimum fetch interval, in seconds. */
        public long a = c.c.d.z.p.k_2.i;
    }
}
