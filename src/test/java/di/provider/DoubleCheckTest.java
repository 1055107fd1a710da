/*
 * Checks three things about DoubleCheck.of: it calls its source only once and returns that same
 * instance afterwards, it leaves an already wrapped provider as it is, and it rejects a source
 * whose reentrant call yields a different instance.
 */
package di.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckTest {

    @Test
    public void buildsOneInstanceOnceAndWrapsOnce() {
        int[] calls = {0};
        Provider scoped = DoubleCheck.of(() -> { calls[0]++; return new Object(); });

        assertSame(scoped.get(), scoped.get());
        assertEquals(1, calls[0]);
        assertSame(scoped, DoubleCheck.of(scoped));
    }

    @Test
    public void recursiveCallReturningAnotherInstanceIsRejected() {
        // The provider reaches itself through this array, so its source can call get() while the
        // first get() is still running.
        Provider[] self = new Provider[1];
        boolean[] entered = {false};
        self[0] = DoubleCheck.of(() -> {
            if (!entered[0]) {
                entered[0] = true;
                self[0].get();
            }
            return new Object();
        });

        assertThrows(IllegalStateException.class, self[0]::get);
    }
}
