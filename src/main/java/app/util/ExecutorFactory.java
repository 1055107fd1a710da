/*
 * Creates an executor service from a thread factory and an integer level.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory
{
    ExecutorService newExecutor(ThreadFactory factory, int level);
}
