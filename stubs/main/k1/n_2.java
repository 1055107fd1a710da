package k1;

/** Stand-in for Firebase's Dependency: a component needs the set of all values of anInterface. */
public final class n_2 {
    public final Class anInterface;

    private n_2(Class anInterface) {
        this.anInterface = anInterface;
    }

    public static n_2 h(Class anInterface) {
        return new n_2(anInterface);
    }
}
