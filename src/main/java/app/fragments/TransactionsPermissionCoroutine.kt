/*
 * Sets downloading, then waits in one-second ticks while it stays set, for at most 100 ticks, and
 * logs the count.
 */
package app.fragments

import app.dialer.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun TransactionsFragment.requestTransactionsPermissionTimeout(coroutineScope: CoroutineScope) {
    downloading.set(true)
    var i = 0
    // Post-increment means a timeout logs 101, while clearing the flag after 3 ticks logs 3.
    while (downloading.get() && (i++ < 100)) {
        delay(1000)
        if (!coroutineScope.isActive)
            break
    }
    AppLog.logDebug("acme", "request permission timeout: $i")
}
