package component;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase's GlobalLibraryVersionRegistrar: the library versions that SDKs register
 * globally. No SDK here registers one, so the set stays empty.
 */
public final class HeartBeatController {
    private static final HeartBeatController INSTANCE = new HeartBeatController();
    private final Set<HeartBeatInfo> heartBeats = new HashSet<>();

    public static HeartBeatController getInstance() {
        return INSTANCE;
    }

    public synchronized Set<HeartBeatInfo> getHeartBeats() {
        return new HashSet<>(heartBeats);
    }
}
