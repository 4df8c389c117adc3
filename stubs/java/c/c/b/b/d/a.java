package c.c.b.b.d;

import android.os.IBinder;

/**
 * Stand-in for the ads SDK's object wrapper type, which cannot be had here.
 */
public interface a {
    /** Stand-in for the wrapper's reader from a binder. */
    final class a_2 {
        private a_2() {
        }

        /** Null for a null binder; else the binder, wrapped (the stand-in has no remote objects). */
        public static a B0(IBinder binder) {
            return binder == null ? null : new b<>(binder);
        }
    }
}
