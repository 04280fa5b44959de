/*
 * Builds and unwraps raw continuations for starting a suspend block with a receiver by hand.
 * wrapSuspendBlock returns an unstarted continuation whose first resume runs the block and whose
 * result goes to the given completion. unwrapContinuation then yields the form to resume, routed
 * through the context's interceptor when there is one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> wrapSuspendBlock(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas already build their own state machine bound to the receiver.
    if (block is BaseContinuationImpl) {
        return block.create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // A plain suspend function gets wrapped into a continuation that runs it once
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
        }
    } else {
        object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
        }
    }
}
fun <T> unwrapContinuation(continuation: Continuation<T>): Continuation<T> {
    // Only a ContinuationImpl gets its interceptor-wrapped instance; other continuations come back
    // unchanged.
    return ((continuation as? ContinuationImpl)?.intercepted() ?: continuation) as Continuation<T>
}
