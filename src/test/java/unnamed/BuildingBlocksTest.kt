package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BuildingBlocksTest {
    @Test
    fun parsesIntAndLong() {
        assertEquals(255, "ff".toIntOrNull(16))
        assertEquals(35L, "z".toLongOrNull(36))
        assertEquals(-42, "-42".toIntOrNull())
        assertNull("1a".toLongOrNull())
    }

    @Test
    fun limitsSignsAndRadix() {
        assertEquals(Int.MIN_VALUE, "-2147483648".toIntOrNull())
        assertEquals(Int.MAX_VALUE, "+2147483647".toIntOrNull())
        assertEquals(Long.MIN_VALUE, "-9223372036854775808".toLongOrNull())
        for (text in listOf("2147483648", "-2147483649", "", "-", "+", "*1")) assertNull(text.toIntOrNull())
        for (text in listOf("9223372036854775808", "-9223372036854775809", "+", "*1")) assertNull(text.toLongOrNull())
        assertThrows(IllegalArgumentException::class.java) { "1".toIntOrNull(37) }
    }

    private val local = ThreadLocal<String>()
    private var result: Result<Any>? = null
    private val completion = Continuation<Any>(local.asContextElement("coroutine")) { result = it }

    private fun start(block: suspend String.() -> Any) = block.runCoroutine("abc", completion)

    @Test
    fun runCoroutineRunsAtOnceUnderTheThreadContext() {
        local.set("thread")
        start { "${local.get()} $this" }
        assertEquals("coroutine abc", result!!.getOrThrow())
        assertEquals("thread", local.get())
        val failure = IOException()
        start { throw failure }
        assertSame(failure, result!!.exceptionOrNull())
        assertEquals("thread", local.get())
        lateinit var suspended: Continuation<Unit>
        start { suspendCoroutine { suspended = it }; length }
        assertNull(result!!.getOrNull())
        suspended.resume(Unit)
        assertEquals(3, result!!.getOrThrow())
    }

    private suspend fun <T> scoped(block: suspend CoroutineScope.() -> T): T =
        suspendCoroutineUninterceptedOrReturn { caller ->
            val coroutine = ScopedCoroutine(caller)
            coroutine.runSuspending(ContextScope(coroutine.context), block)
        }

    private val coroutine = ScopedCoroutine(completion)

    @Test
    fun runSuspendingGivesTheBlocksValue() {
        assertEquals(5, coroutine.runSuspending(Unit) { 5 })
        assertEquals(6, runBlocking { scoped { yield(); 6 } })
        val failure = IOException()
        val size = failure.stackTrace.size
        assertSame(failure, runCatching { runBlocking { scoped { throw failure } } }.exceptionOrNull())
        assertEquals(size, failure.stackTrace.size) // debug is off
    }

    @Test
    fun runSuspendingWaitsForChildren() {
        val gate = CompletableDeferred<Unit>()
        val failure = IOException()
        val state = coroutine.runSuspending(ContextScope(coroutine.context)) {
            launch(Dispatchers.Unconfined) { gate.await(); throw failure }
        }
        assertSame(COROUTINE_SUSPENDED, state)
        assertNull(result)
        gate.complete(Unit)
        assertSame(failure, result!!.exceptionOrNull())
    }

    @Test
    fun oneContextPerThread() {
        val first = ThreadContextHolder.getContext()
        assertSame(first, ThreadContextHolder.getContext())
        var other: Any? = null
        thread { other = ThreadContextHolder.getContext() }.join()
        assertNotSame(first, other)
        ThreadContextHolder.clear()
        assertNotSame(first, ThreadContextHolder.getContext())
        ThreadContextHolder.setContext(first)
        assertSame(first, ThreadContextHolder.getContext())
    }

    @Test
    fun contextPieces() {
        val tag = CoroutineTagElement()
        assertSame(tag, ContextScope(CoroutineTagElement() + tag).coroutineContext[CoroutineTagElement])
        val pool = object : ThreadPoolDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
            override fun close() {}
        }
        assertSame(pool, (tag + pool)[ThreadPoolDispatcher])
        assertNull(Dispatchers.Default[ThreadPoolDispatcher])
    }
}
