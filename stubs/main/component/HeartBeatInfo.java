package component;

/** Stand-in for Firebase's LibraryVersion: one library's name and version. */
public final class HeartBeatInfo {
    private final String libraryName;
    private final String version;

    private HeartBeatInfo(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    public static HeartBeatInfo create(String version, String name) {
        return new HeartBeatInfo(name, version);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }
}
