package c.c.b.b.f.a;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads SDK's main-thread handler, which cannot be had here.
 */
public final class gl {
    public static final Handler b = new Handler(Looper.getMainLooper());

    private gl() {
    }
}
