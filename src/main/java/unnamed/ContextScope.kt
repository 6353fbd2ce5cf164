/*
 * Wraps a fixed CoroutineContext as a CoroutineScope, so coroutines launched from it inherit that
 * context.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class ContextScope(private val context: CoroutineContext) : CoroutineScope {
    override val coroutineContext: CoroutineContext get() = context

    override fun toString(): String {
        return "CoroutineScope(coroutineContext=$coroutineContext)"
    }
}
