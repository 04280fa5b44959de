@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object CoroutineStarter {
    /**
     * Starts coroutine immediately in the current call-frame until the first suspension point,
     * with the thread context of [completion] installed while it runs.
     *
     * @param R the type of the receiver.
     * @param T the type of the value produced by this coroutine.
     */
    @JvmStatic
    fun <R, T> startUnintercepted(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // With debug probes this may wrap completion. The result is always resumed through
        // safeCompletion.
        val safeCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The finally block restores the previous thread context even when the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, safeCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            safeCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended coroutine resumes completion itself later. Here only an immediate result is
        // delivered.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            safeCompletion.resumeWith(Result.success(result as T))
        }
    }
}
