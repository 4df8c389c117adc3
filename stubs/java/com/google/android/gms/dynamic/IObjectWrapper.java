package com.google.android.gms.dynamic;

import android.os.IBinder;

/**
 * Stand-in for the services library's object wrapper type, which cannot be had here.
 */
public interface IObjectWrapper {
    /** Stand-in for the wrapper's binder side. */
    abstract class Stub {
        private Stub() {
        }

        /** Null for a null binder; else a wrapper (the stand-in has no remote objects). */
        public static IObjectWrapper asInterface(IBinder binder) {
            // A fresh wrapper, not the library's binder proxy.
            return binder == null ? null : new IObjectWrapper() {
            };
        }
    }
}
