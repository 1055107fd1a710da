package app.coroutines;

abstract class CoroutineIntrinsics extends CoroutineIntrinsicsJvm {
    // Marker value a suspending call returns when it actually suspends.
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineMarker.COROUTINE_SUSPENDED;
    }
}
