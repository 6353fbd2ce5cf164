/*
 * A Continuation<T> under its own name, adding no members.
 */
package unnamed

import kotlin.coroutines.Continuation

interface TypedContinuation<T> : Continuation<T>
