/*
 * Forwards ad metadata changes from an AbstractAdViewAdapter to a listener. When both of the
 * adapter's static accessors return non-null, onAdMetadataChanged reads a metadata Bundle through
 * a remote interface, falling back to an empty Bundle when the remote object is absent or the call
 * fails. It then passes that Bundle to listener.a.D. Remote errors are handed to k_2.A2 with a
 * message and are not rethrown.
 */
package c.c.a.d;

import android.os.Bundle;
import android.os.RemoteException;

import c.c.b.b.a.y.b.l0;
import c.c.b.b.c.k_2;
import c.c.b.b.f.a.do2;
import c.c.b.b.f.a.jm2;
import c.c.b.b.f.a.zh;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.reward.AdMetadataListener;

public final class i_2 extends AdMetadataListener {
    public final AbstractAdViewAdapter a;

    public i_2(AbstractAdViewAdapter adapter) {
        this.a = adapter;
    }

    @Override
    public final void onAdMetadataChanged() {
        // Both accessors must return non-null; otherwise the callback does nothing.
        if (AbstractAdViewAdapter.zzb(this.a) != null && AbstractAdViewAdapter.zza(this.a) != null) {
            do2 source = AbstractAdViewAdapter.zzb(this.a).a;
            Bundle metadata;
            try {
                jm2 remote = source.e;
                // A missing remote object yields an empty Bundle rather than null, so the listener
                // always receives a Bundle.
                if (remote != null) {
                    metadata = remote.Z();
                } else {
                    metadata = new Bundle();
                }
            } catch (RemoteException exception) {
                k_2.A2("#007 Could not call remote method.", exception);
                metadata = new Bundle();
            }
            // The cast assumes zza returns a zh; any other type throws ClassCastException here.
            zh listener = (zh) AbstractAdViewAdapter.zza(this.a);
            l0.e("#008 Must be called on the main UI thread.");
            k_2.w2("Adapter called onAdMetadataChanged.");
            try {
                // A remote failure here is reported and dropped; delivery is not retried.
                listener.a.D(metadata);
            } catch (RemoteException exception) {
                k_2.A2("#007 Could not call remote method.", exception);
            }
        }
    }
}
