package c.c.d.z;

import c.c.b.b.i.i_2;

import java.util.Properties;

/**
 * Stand-in for the remote-config service's step after a fetch, which cannot be had here: a drops
 * the fetched values (they are kept in the fetch handler) and succeeds.
 */
public final class d_2 {
    public static final i_2.SuccessContinuation<Properties, Void> a = fetched -> i_2.forResult(null);

    private d_2() {
    }
}
