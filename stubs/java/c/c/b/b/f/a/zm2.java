package c.c.b.b.f.a;

import android.os.RemoteException;

/**
 * Stand-in for the ads SDK's remote ads service, which cannot be had here: every call does
 * nothing. The calls declare RemoteException as the remote service's do.
 */
public class zm2 {
    public void r1(go2.a listener) throws RemoteException {
    }

    public void J2(cb adapterCreator) throws RemoteException {
    }

    public void A0() throws RemoteException {
    }

    public void H6(String unused, c.c.b.b.d.a task) throws RemoteException {
    }
}
