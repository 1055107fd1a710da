/*
 * Checks that CoroutineIntrinsics returns the very same suspended-marker object as Kotlin's own
 * intrinsics, compared by identity.
 */
package app.coroutines;

import static org.junit.Assert.assertSame;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class CoroutineIntrinsicsTest {

    @Test
    public void suspendedMarkerIsKotlins() {
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), CoroutineIntrinsics.getCOROUTINE_SUSPENDED());
    }
}
