package k1;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's Component (com.google.firebase.components.Component): the interface a
 * component provides, the components it needs and the factory that builds it. a(...) starts one,
 * b adds a dependency, f sets the factory and d finishes it.
 */
public final class d_2 {
    public final Class provided;
    public final List<n_2> dependencies = new ArrayList<>();
    public g_2 factory;
    public boolean intoSet;

    private d_2(Class provided) {
        this.provided = provided;
    }

    public static d_2 a(Class provided) {
        return new d_2(provided);
    }

    /** A component that adds value to the set of everything registered under provided. */
    public static d_2 g(Object value, Class provided) {
        d_2 component = a(provided).f(container -> value).d();
        component.intoSet = true;
        return component;
    }

    public d_2 b(n_2 dependency) {
        dependencies.add(dependency);
        return this;
    }

    public d_2 f(g_2 factory) {
        this.factory = factory;
        return this;
    }

    public d_2 d() {
        if (factory == null) throw new IllegalStateException("Missing required property: factory.");
        return this;
    }
}
