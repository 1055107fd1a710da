/*
 * Builds a user-agent string from name/version pairs. The constructor joins the pairs from the
 * LibraryVersion set that the component container injects, once. On every call, getUserAgent
 * appends the versions the global registrar currently holds, so versions registered later still
 * appear. component() declares the LibraryVersion set dependency and wires in the shared
 * ComponentFactory.
 */
package component;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class UserAgentPublisher implements UserAgentProvider {
    private final String sdkName;
    private final GlobalLibraryVersionRegistrar registrar;

    /**
     * The fixed part is built once here; registered versions are read on every getUserAgent call.
     */
    UserAgentPublisher(Set set, GlobalLibraryVersionRegistrar registrar) {
        sdkName = buildUserAgent(set);
        this.registrar = registrar;
    }

    public static Component component() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(ComponentFactory.getInstance())
                .build();
    }

    /**
     * Example: a set holding (core, 1.0) and (auth, 2.1) gives "core/1.0 auth/2.1" in the set's
     * iteration order, and an empty set gives an empty string.
     */
    private static String buildUserAgent(Set set) {
        StringBuilder builder = new StringBuilder();
        for (final Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            final LibraryVersion info = (LibraryVersion) iterator.next();
            builder.append(info.getLibraryName());
            builder.append('/');
            builder.append(info.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // The space separator is added only when registered versions exist, so no trailing space appears.
        if (registrar.getRegisteredVersions().isEmpty()) {
            return sdkName;
        }

        return sdkName + ' ' + buildUserAgent(registrar.getRegisteredVersions());
    }
}
