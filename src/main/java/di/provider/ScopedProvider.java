package di.provider;

import inject.Provider;

/**
 * Marker subtype of Provider that adds no methods.
 */
public interface ScopedProvider extends Provider {
}
