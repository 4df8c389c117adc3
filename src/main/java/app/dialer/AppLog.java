package app.dialer;

import h.i.b.d_2;

/**
 * Callers pass a tag and a message; the throwable in logError may be null.
 */
public final class AppLog {
    public static final void logError(String tag, String msg, Throwable throwable) {
        d_2.e(tag, "tag");
        d_2.e(msg, "msg");
    }

    public static final void logDebug(String tag, String msg) {
        d_2.e(tag, "tag");
        d_2.e(msg, "msg");
    }
}
