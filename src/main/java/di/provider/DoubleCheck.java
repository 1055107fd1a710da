/*
 * Wraps a Provider so its delegate is asked for a value and the result is cached, after which get
 * returns the cached object without locking. of never wraps a DoubleCheck twice, and resolve
 * guards against a recursive call producing a second, different value.
 */
package di.provider;

import app.util.Preconditions;

import javax.inject.Provider;

public final class DoubleCheck implements Provider {
    /**
     * Private sentinel meaning "not yet computed", so a delegate that returns null still has its
     * null cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    private volatile Object value = UNINITIALIZED;

    private DoubleCheck(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        return delegate instanceof DoubleCheck ? delegate : new DoubleCheck(delegate);
    }

    public static Object resolve(Object currentValue, Object newValue) {
        // A stored value exists here only when delegate.get re-entered get on this instance, since
        // the lock is reentrant; the same object is accepted, a different one throws.
        if (currentValue != UNINITIALIZED && currentValue != newValue) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentValue + " & " + newValue + ". This is likely due to a circular dependency.");
        }
        return newValue;
    }

    // Double-checked locking: the delegate is invoked at most once
    @Override // inject.Provider
    public Object get() {
        // Reading the volatile field once into a local keeps the cached path to a single volatile
        // read.
        Object result = this.value;
        Object uninitialized = UNINITIALIZED;
        if (result == uninitialized) {
            synchronized (this) {
                result = this.value;
                if (result == uninitialized) {
                    result = this.delegate.get();
                    this.value = resolve(this.value, result);
                    // Dropping the delegate lets it be garbage collected; it is not read again
                    // because value no longer equals the sentinel.
                    this.delegate = null;
                }
            }
        }
        return result;
    }
}
