package c.c.b.b.a.y.b;

import android.os.Looper;

/**
 * Stand-in for the ads SDK's precondition checks, which cannot be had here.
 */
public final class l0 {
    private l0() {
    }

    /** Throws an IllegalStateException with the message unless called on the main thread. */
    public static void e(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
