package c.c.b.d.a.h;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for the in-app-update library's task executors, which cannot be had here; a posts to
 * the main thread.
 */
public final class d_2 {
    public static final Executor a = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

    private d_2() {
    }
}
