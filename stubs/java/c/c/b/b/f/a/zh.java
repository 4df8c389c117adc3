package c.c.b.b.f.a;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the ads SDK's mediation listener, which cannot be had here; a is its remote end.
 */
public final class zh {
    public Listener a;

    /** The remote end: D(metadata) is told the ad's metadata. */
    public interface Listener {
        void D(Bundle metadata) throws RemoteException;
    }
}
