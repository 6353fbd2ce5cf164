/*
 * Marker for three-parameter functions returning R; it declares no invoke.
 */
package unnamed

interface ThreeArgFunction<P1, P2, P3, R> : Function<R>
