package com.google.ads.mediation;

import c.c.b.b.f.a.do2;
import c.c.b.b.f.a.zh;

/**
 * Stand-in for the ads SDK's mediation adapter, which cannot be had here. It is given its ad's
 * source and its listener when made; either may be null, and then the matching lookup is null.
 */
public class AbstractAdViewAdapter {
    private final Ad ad;
    private final zh listener;

    public AbstractAdViewAdapter(do2 source, zh listener) {
        this.ad = source == null ? null : new Ad(source);
        this.listener = listener;
    }

    /** The adapter's listener. */
    public static zh zza(AbstractAdViewAdapter adapter) {
        return adapter.listener;
    }

    /** The adapter's ad. */
    public static Ad zzb(AbstractAdViewAdapter adapter) {
        return adapter.ad;
    }

    /** The ad the adapter holds; a is its source. */
    public static final class Ad {
        public final do2 a;

        Ad(do2 source) {
            this.a = source;
        }
    }
}
