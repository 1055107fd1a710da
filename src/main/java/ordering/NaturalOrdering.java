/*
 * Comparator singleton that orders Comparable values by their own compareTo; reversed() returns
 * the ReverseOrdering singleton, and reversing that gives back this instance.
 */
package ordering;

import java.util.Comparator;

final class NaturalOrdering implements Comparator<Comparable<Object>> {

    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    private NaturalOrdering()
    {

    }

    @Override
    public int compare(Comparable<Object> a, Comparable<Object> b)
    {
        return compareComparables(a, b);
    }

    public int compareComparables(Comparable<Object> a, Comparable<Object> b)
    {
        // A null first argument throws NullPointerException here.
        return a.compareTo(b);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed()
    {
        return ReverseOrdering.INSTANCE;
    }
}
