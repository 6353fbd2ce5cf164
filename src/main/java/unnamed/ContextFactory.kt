package unnamed

object ContextFactory {
    fun create() = CoroutineTagElement()
}
