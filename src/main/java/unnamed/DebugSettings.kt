package unnamed

import kotlin.coroutines.jvm.internal.CoroutineStackFrame

object DebugSettings {
    /** On when the system property kotlinx.coroutines.debug is "on" or empty. */
    fun isEnabled(): Boolean = System.getProperty("kotlinx.coroutines.debug").let { it == "on" || it == "" }
}

/** Puts the coroutine's frames, [frame] and its callers, before the exception's own trace. */
fun Throwable.recoverFromStackFrame(frame: CoroutineStackFrame): Throwable {
    val frames = generateSequence(frame) { it.callerFrame }.mapNotNull { it.getStackTraceElement() }
    stackTrace = (frames + stackTrace).toList().toTypedArray()
    return this
}
