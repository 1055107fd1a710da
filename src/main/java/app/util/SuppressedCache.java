/*
 * Maps each owner throwable, weakly and by identity, to the list of its suppressed throwables.
 * Each lookup first drains the reference queue and removes entries whose owners were collected. A
 * key without a queue does the lookup; only a newly stored key is registered with the queue.
 * putIfAbsent makes concurrent creators share whichever list was stored first.
 */
package app.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedCache
{
    private final ConcurrentHashMap<IdentityWeakRef, List<Throwable>> cache = new ConcurrentHashMap(16, 0.75F, 10);

    private final ReferenceQueue<Throwable> queue = new ReferenceQueue();


    public final List<Throwable> getOrCreateList(Throwable main, boolean create)
    {
        while (true)
        {
            Reference reference = this.queue.poll();

            if (reference == null)
                break;

            // Removal works because a queued key still equals itself by identity.
            this.cache.remove(reference);
        }


        // This probe key has no queue, so it never causes a removal later.
        IdentityWeakRef ref = new IdentityWeakRef(main, null);
        List entry = this.cache.get(ref);
        if (entry != null)
        {
            return entry;
        }
        else
        {
            // Vector synchronizes add, so threads sharing one list can append safely.
            entry = new Vector(2);
            IdentityWeakRef asRef = new IdentityWeakRef(main, this.queue);
            List cached = this.cache.putIfAbsent(asRef, entry);
            // If another thread stored a list first, that list is returned, so all callers add to
            // the same one.
            return cached == null ? entry : cached;
        }
    }
}
