package component;

/** Stand-in for Firebase's LibraryVersion (firebase-common, package-private there): one library's name and version. */
public final class LibraryVersion {
    /**
     * With no equals or hashCode, sets compare these by identity, unlike the library's value
     * class.
     */
    private final String libraryName;
    private final String version;

    private LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    public static LibraryVersion create(String version, String name) {
        return new LibraryVersion(name, version);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }
}
