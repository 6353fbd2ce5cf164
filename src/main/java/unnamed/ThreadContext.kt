package unnamed

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Where a debug probe would wrap a new coroutine's completion; with none, it is handed on. */
fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion

/** Puts each [ThreadContextElement] of [context] in force on this thread; gives what undoes it. */
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? =
    context.fold(ArrayList<() -> Unit>()) { undo, element ->
        if (element is ThreadContextElement<*>) undo.add(element.putInForce(context))
        undo
    }

private fun <S> ThreadContextElement<S>.putInForce(context: CoroutineContext): () -> Unit {
    val oldValue = updateThreadContext(context)
    return { restoreThreadContext(context, oldValue) }
}

/** Puts back what [updateThreadContext] replaced, last first. */
@Suppress("UNCHECKED_CAST")
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) =
    (oldState as List<() -> Unit>).asReversed().forEach { it() }
