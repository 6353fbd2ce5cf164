/*
 * Base for dispatchers that must also be closed. Its Key is a polymorphic key under
 * CoroutineDispatcher, so context[ThreadPoolDispatcher] returns the context's dispatcher only when
 * it is a ThreadPoolDispatcher, else null.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.CoroutineContext

abstract class ThreadPoolDispatcher : CoroutineDispatcher(), Closeable {
    private object DispatcherKeyMapper :
            (CoroutineContext.Element) -> ThreadPoolDispatcher? {
        override fun invoke(element: CoroutineContext.Element) =
                element as? ThreadPoolDispatcher
    }

    @OptIn(ExperimentalStdlibApi::class)
    companion object Key :
            AbstractCoroutineContextKey<CoroutineDispatcher, ThreadPoolDispatcher>(CoroutineDispatcher, DispatcherKeyMapper)
}
