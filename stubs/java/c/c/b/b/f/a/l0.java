package c.c.b.b.f.a;

import android.content.Context;

/**
 * Stand-in for the ads SDK's feature flags, which cannot be had here. a3 (the initialization
 * functionality is available) is false: the stand-in has none.
 */
public final class l0 {
    public static final b0<Boolean> a3 = new b0<>(false);

    private l0() {
    }

    /** Loads the flags for the context: here, nothing to load. */
    public static void a(Context context) {
    }
}
