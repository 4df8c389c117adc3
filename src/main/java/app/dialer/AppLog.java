/*
 * Logging entry points for the dialer package. Each method only enforces a non-null tag and
 * message through Kotlin's checks and does nothing more with its arguments.
 */
package app.dialer;

import kotlin.jvm.internal.Intrinsics;

public final class AppLog {
    public static final void logError(String tag, String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    public static final void logDebug(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
