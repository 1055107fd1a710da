/*
 * Exposes the Kotlin coroutine suspension marker to Java code, so that a suspending call's result
 * can be compared against it.
 */
package app.coroutines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

abstract class CoroutineIntrinsics {
    // Marker value a suspending call returns when it actually suspends.
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
