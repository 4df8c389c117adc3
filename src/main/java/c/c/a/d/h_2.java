/*
 * Holds the given AbstractAdViewAdapter in its single field and adds no methods.
 */
package c.c.a.d;

import com.google.ads.mediation.AbstractAdViewAdapter;

public final class h_2 implements c.c.b.b.a.c0.b {
    public final AbstractAdViewAdapter a;

    public h_2(AbstractAdViewAdapter adapter) {
        this.a = adapter;
    }
}
