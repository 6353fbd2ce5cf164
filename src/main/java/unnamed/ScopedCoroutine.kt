package unnamed

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted

/** Runs a scoped block: what it launches is a child of its Job; [delegate] is its caller. */
class ScopedCoroutine<T>(val delegate: Continuation<T>) : Continuation<T> {
    private val job = Job()
    // A child's failure reaches the caller through the job, not as an uncaught exception.
    override val context = delegate.context + job + CoroutineExceptionHandler { _, _ -> }

    /** The final state, or RETRY while children run: then the last one to end resumes [delegate]. */
    fun processResult(state: Any?): Any? {
        if (state is CompletedExceptionally) job.completeExceptionally(state.cause) else job.complete()
        var finalState: Any? = null
        // The handler runs within this call or later: whichever turns this first decides.
        val inside = AtomicBoolean(true)
        job.invokeOnCompletion { cause ->
            finalState = if (cause == null) state else CompletedExceptionally(cause)
            if (!inside.compareAndSet(true, false)) resume(finalState)
        }
        return if (inside.compareAndSet(true, false)) CompletionState.RETRY else finalState
    }

    // A block that suspended ends here.
    override fun resumeWith(result: Result<T>) {
        val state = processResult(result.getOrElse { CompletedExceptionally(it) })
        if (state !== CompletionState.RETRY) resume(state)
    }

    @Suppress("UNCHECKED_CAST")
    private fun resume(state: Any?) = delegate.intercepted().resumeWith(
        if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(CompletionState.unbox(state) as T)
    )
}

/** The state of a block that threw [cause]. */
class CompletedExceptionally(val cause: Throwable)

object CompletionState {
    /** Given by processResult while children still run. */
    val RETRY = Any()

    /** The caller's value for a final state: a value is its own state. */
    fun unbox(state: Any?): Any? = state
}
