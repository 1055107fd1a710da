package k1;

import java.util.Set;

/** Stand-in for Firebase's ComponentContainer: b gives every registered value of a type. */
public interface e_2 {
    Set b(Class anInterface);
}
