/*
 * Starts coroutines through their dispatcher in cancellable mode and hands any exception thrown
 * during the start to the completion continuation.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

internal fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeAndRethrow(exception)
}

/**
 * Resumes with the failure and then rethrows, so the catch blocks below deliver the exception and
 * still let it propagate to their caller.
 */
private fun Continuation<*>.resumeAndRethrow(exception: Throwable) {
    resumeWith(Result.failure(exception))
    throw exception
}

internal fun Continuation<Unit>.startCancellable(completion: Continuation<*>) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (exception: Throwable) {
        completion.resumeWithException(exception)
    }
}

internal fun <R, T> (suspend R.() -> T).startCancellableWithReceiver(
    receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without running, then wrapped by the context's dispatcher
        // before the cancellable resume.
        this.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (exception: Throwable) {
        completion.resumeWithException(exception)
    }
}
