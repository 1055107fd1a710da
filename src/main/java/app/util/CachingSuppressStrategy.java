/*
 * Keeps suppressed throwables in a SuppressedCache list keyed by the owner's identity, instead of
 * on the throwable itself. Self-suppression is checked before null, so passing null for both
 * throws IllegalArgumentException.
 */
package app.util;

final class CachingSuppressStrategy extends SuppressStrategy
{
    private final SuppressedCache cache = new SuppressedCache();


    public final void addSuppressed(Throwable owner, Throwable suppressed)
    {
        if (suppressed == owner)
            throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);

        if (suppressed == null)
        {
            throw new NullPointerException("The suppressed exception cannot be null.");
        }
        else
        {
            this.cache.getOrCreateList(owner, true).add(suppressed);
        }
    }
}
