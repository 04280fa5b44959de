/*
 * A coroutine dispatcher that posts every block to one Handler's thread.
 */
package main

import android.os.Handler
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Dispatches coroutines to the given Handler's thread. */
internal class HandlerContext(private val handler: Handler) : MainDispatcherBase() {
    /**
     * immediate is this same dispatcher, so it still posts instead of running in place.
     */
    override val immediate: MainCoroutineDispatcher get() = this

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
