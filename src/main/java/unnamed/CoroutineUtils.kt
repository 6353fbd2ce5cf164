/*
 * Starts a suspend block directly on the calling thread and sends its outcome to a continuation.
 * runCoroutine reports to the completion itself, while runSuspending returns the value or the
 * suspended marker to its caller and throws failures.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

fun <R, T> (suspend R.() -> T).runCoroutine(receiver: R, completion: Continuation<T>) {
    val wrapped = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The thread context from completion.context is installed only for the synchronous start
        // and restored in finally, even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, wrapped)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw during the start goes to the wrapped continuation as a failure and is not
        // rethrown.
        wrapped.resumeWith(Result.failure(e))
        return
    }
    // Resume only when the block completed without suspending.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        wrapped.resumeWith(Result.success(value as T))
    }
}

fun <T, R> ScopedCoroutine<T>.runSuspending(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val state = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (state === COROUTINE_SUSPENDED)
        return COROUTINE_SUSPENDED

    val result = processResult(state)
    // A RETRY outcome from processResult is reported to the caller as suspension.
    if (result === CompletionState.RETRY) return COROUTINE_SUSPENDED

    if (result is CompletedExceptionally) {
        var exception = result.cause
        if (DebugSettings.isEnabled()) {
            if (delegate is CoroutineStackFrame)
                exception = exception.recoverFromStackFrame(delegate)
        }
        throw exception
    }

    return CompletionState.unbox(result)
}
