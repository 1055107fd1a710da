/*
 * Checks the two ways a suppressed throwable is recorded: directly on the owner, or in a list kept
 * per owner by SuppressedCache. It also checks that CachingSuppressStrategy rejects bad input.
 * Finally, it checks that the default executor from ExecutorHolder, built with a given thread
 * factory, runs every task on a single thread that factory made.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RuntimeHelpersTest {

    @Test
    public void suppressedThrowablesGoOnTheOwnerOrIntoTheCache() {
        Throwable owner = new Exception("owner");
        Throwable other = new Exception("other");

        new DirectSuppressStrategy().addSuppressed(owner, other);
        assertArrayEquals(new Throwable[] {other}, owner.getSuppressed());

        SuppressedCache cache = new SuppressedCache();
        List<Throwable> list = cache.getOrCreateList(owner, true);
        // The same owner gets the same list back, while a different owner gets its own list.
        assertSame(list, cache.getOrCreateList(owner, true));
        assertNotSame(list, cache.getOrCreateList(other, true));

        CachingSuppressStrategy caching = new CachingSuppressStrategy();
        // A throwable suppressing itself and a null throwable are refused, with the same exception
        // types Throwable.addSuppressed uses.
        assertThrows(IllegalArgumentException.class, () -> caching.addSuppressed(owner, owner));
        assertThrows(NullPointerException.class, () -> caching.addSuppressed(owner, null));
    }

    @Test
    public void defaultExecutorRunsTasksOnOneThreadFromTheFactory() throws Exception {
        List<Thread> made = Collections.synchronizedList(new java.util.ArrayList<>());
        ExecutorService executor = ExecutorHolder.get().newExecutor(r -> {
            Thread thread = new Thread(r);
            made.add(thread);
            return thread;
        }, 0);

        Thread first = executor.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);
        Thread second = executor.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);
        // shutdown lets the worker thread end once its queue is empty.
        executor.shutdown();

        // Both tasks ran on one thread, and the factory was asked exactly once, so the executor
        // keeps a single worker.
        assertSame(first, second);
        assertEquals(Collections.singletonList(first), made);
    }
}
