package unnamed

/**
 * Each thread gets its own context, created on first use.
 */
object ThreadContextHolder {
    private val threadLocal = ThreadLocal<CoroutineContext2>()

    fun getContext(): CoroutineContext2 {
        val context = threadLocal.get()
        return if (context != null) {
            context
        } else {
            val newContext = ContextFactory.create()
            threadLocal.set(newContext)
            newContext
        }
    }

    /**
     * The next getContext on this thread builds a fresh context.
     */
    fun clear() {
        threadLocal.set(null)
    }

    fun setContext(context: CoroutineContext2) {
        threadLocal.set(context)
    }
}
