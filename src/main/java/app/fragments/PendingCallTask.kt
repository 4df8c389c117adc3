/*
 * A suspend function object that hands bundle dialling to a coroutine: invoking it ignores the
 * given scope and calls subscribeBundle with the context captured at construction.
 */
package app.fragments

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The block BundleFragment launches when the call permission is still being asked: it dials the
 * bundle code through subscribeBundle once the answer comes.
 */
class PendingCallTask(
    private val fragment: BundleFragment,
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.subscribeBundle(context)
}
