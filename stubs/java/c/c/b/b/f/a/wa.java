package c.c.b.b.f.a;

import android.content.Context;

/**
 * Stand-in for the ads SDK's mediation set-up (one per process), which cannot be had here: it
 * sets up nothing.
 */
public final class wa {
    public static wa b;

    public void a(Context context, String unused) {
    }
}
