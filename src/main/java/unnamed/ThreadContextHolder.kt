/*
 * Keeps one CoroutineTagElement per thread, created lazily by ContextFactory on first getContext;
 * setContext replaces it and clear makes the next getContext create a fresh one.
 */
package unnamed

object ThreadContextHolder {
    private val threadLocal = ThreadLocal<CoroutineTagElement>()

    fun getContext(): CoroutineTagElement {
        val context = threadLocal.get()
        return if (context != null) {
            context
        } else {
            val newContext = ContextFactory.create()
            threadLocal.set(newContext)
            newContext
        }
    }

    fun clear() {
        threadLocal.set(null)
    }

    fun setContext(context: CoroutineTagElement) {
        threadLocal.set(context)
    }
}
