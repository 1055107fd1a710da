/*
 * Attaches a suppressed throwable using the platform's own Throwable.addSuppressed.
 */
package app.util;

final class DirectSuppressStrategy extends SuppressStrategy
{
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
        throwable.addSuppressed(suppressed);
    }
}
