/*
 * Creates a single-thread executor with an unbounded queue, so tasks run one at a time in
 * submission order. The result is wrapped so callers cannot cast it back and reconfigure the pool.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory implements ExecutorFactory
{
    @Override
    public final ExecutorService newExecutor(ThreadFactory factory, int level)
    {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);

        // Lets the one core thread exit after 60 idle seconds, so an idle executor holds no thread
        // and starts a new one on demand.
        executor.allowCoreThreadTimeOut(true);

        return Executors.unconfigurableExecutorService(executor);
    }
}
