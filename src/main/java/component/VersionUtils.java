package component;

public abstract class VersionUtils {
    // returns null when the version class is missing at runtime
    public static String getSdkVersion() {
        String version = null;
        try {
            // Only NoClassDefFoundError is caught; any other error still propagates.
            version = kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError error) {
        }

        return version;
    }
}
