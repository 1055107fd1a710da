package k1;

/** Stand-in for Firebase's ComponentFactory: a builds a component's value from the container. */
public interface g_2 {
    Object a(e_2 container);
}
