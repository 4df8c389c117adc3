package c.c.b.d.a.a;

import android.content.Context;

/**
 * Stand-in for the in-app-update library's module, which cannot be had here.
 */
public final class g_2 {
    public g_2(Context context) {
    }
}
