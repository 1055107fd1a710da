/*
 * Gives Firebase's component system one shared factory. Its create call builds a fresh
 * UserAgentPublisher from the container's set of LibraryVersion entries and the global version
 * registrar, and UserAgentPublisher.component installs it as the factory for UserAgentProvider.
 */
package component;

import com.google.firebase.components.ComponentContainer;

final class ComponentFactory implements com.google.firebase.components.ComponentFactory {
    /**
     * One shared factory; every call to create builds a new UserAgentPublisher.
     */
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static com.google.firebase.components.ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new UserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
