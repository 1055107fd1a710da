/*
 * Hands out a shared ExecutorFactory, starting as a DefaultExecutorFactory; the field is volatile,
 * so every thread reads its latest value.
 */
package app.util;

public abstract class ExecutorHolder
{
    private static final ExecutorFactory DEFAULT = new DefaultExecutorFactory();

    private static volatile ExecutorFactory factory = DEFAULT;


    public static ExecutorFactory get() {
        return factory;
    }
}
