/*
 * A weak reference to a throwable that acts as a map key by identity. hashCode is the identity
 * hash taken at construction, so it stays stable after the referent is collected.
 */
package app.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class IdentityWeakRef extends WeakReference<Throwable> {
    private final int identityHash;

    public IdentityWeakRef(Throwable referent, ReferenceQueue<Throwable> queue) {
        super(referent, queue);
        if (referent == null)
            throw new NullPointerException("The referent cannot be null");
        else
            this.identityHash = System.identityHashCode(referent);
    }

    public final boolean equals(Object obj) {
        // The exact class check means subclasses never compare equal.
        if (obj != null && obj.getClass() == IdentityWeakRef.class)
            if (this == obj)
                return true;
            else {
                IdentityWeakRef other = (IdentityWeakRef)obj;
                // Once both referents are collected, get() returns null for each, so cleared keys
                // with equal hashes match. A queued key still matches itself through the identity
                // check, which lets the map remove it.
                return this.identityHash == other.identityHash && this.get() == other.get();
            }
        else
            return false;
    }

    public final int hashCode() {
        return this.identityHash;
    }
}
