/*
 * Base type for the ways a suppressed throwable is attached to its owner.
 */
package app.util;

abstract class SuppressStrategy
{
    private static final Throwable[] EMPTY = new Throwable[0];


    public abstract void addSuppressed(Throwable owner, Throwable suppressed);
}
