package component;

import com.google.firebase.components.Component;

public abstract class ComponentUtils {
    public static Component component(String version, String name) {
        // Version goes first and name second, matching LibraryVersion.create's parameter order.
        return Component.intoSet(LibraryVersion.create(version, name), LibraryVersion.class);
    }
}
