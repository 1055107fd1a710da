/*
 * Returns the argument unchanged when it is non-null, since instanceof Object is false only for
 * null, and otherwise throws NullPointerException.
 */
package app.util;

public abstract class Preconditions
{
    public static Object checkNotNull(Object arg)
    {
        if (arg instanceof Object)
            return arg;

        throw new NullPointerException();
    }
}
