package app.fragments

import app.dialer.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Waits up to 100 one-second ticks while requestingPermission stays true. A timeout logs 101.
 */
suspend fun BundleFragment.requestBundlePermissionTimeout(coroutineScope: CoroutineScope) {
    requestingPermission.set(true)
    var i = 0
    while (requestingPermission.get() && (i++ < 100)) {
        delay(1000)
        if (!coroutineScope.isActive)
            break
    }
    AppLog.logDebug("acme", "request permission timeout: $i")
}
