/*
 * Marker interface that extends Provider and declares no methods of its own.
 */
package di.provider;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
