package c.c.b.b.f.a;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the ads SDK's remote ad, which cannot be had here; Z() gives its metadata.
 */
public interface jm2 {
    Bundle Z() throws RemoteException;
}
