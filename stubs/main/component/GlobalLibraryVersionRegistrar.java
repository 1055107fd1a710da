package component;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase's GlobalLibraryVersionRegistrar (firebase-common), whose getRegisteredVersions
 * is package-private there: the library versions that SDKs register globally. No SDK here registers
 * one, so the set stays empty.
 */
public final class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
    private final Set<LibraryVersion> versions = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public synchronized Set<LibraryVersion> getRegisteredVersions() {
        return new HashSet<>(versions);
    }
}
