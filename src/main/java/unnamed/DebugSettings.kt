package unnamed

import kotlin.coroutines.jvm.internal.CoroutineStackFrame

object DebugSettings {
    /** The coroutines library's own switch. */
    fun isEnabled(): Boolean = System.getProperty("kotlinx.coroutines.debug").let { it == "on" || it == "" }
}

/** Puts the coroutine's frames, [frame] and its callers, before the exception's own trace. */
fun Throwable.recoverFromStackFrame(frame: CoroutineStackFrame): Throwable {
    val frames = generateSequence(frame) { it.callerFrame }.mapNotNull { it.getStackTraceElement() }
    stackTrace = (frames + stackTrace).toList().toTypedArray()
    return this
}
