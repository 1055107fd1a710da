/*
 * Comparator singleton giving the reverse of natural order; reversed() returns
 * NaturalOrdering.INSTANCE, so the two form a closed pair.
 */
package ordering;

import java.util.Comparator;

final class ReverseOrdering implements Comparator<Comparable<Object>> {

    public static final ReverseOrdering INSTANCE = new ReverseOrdering();

    private ReverseOrdering()
    {

    }

    @Override
    public int compare(Comparable<Object> a, Comparable<Object> b)
    {
        return compareReversed(a, b);
    }

    public int compareReversed(Comparable<Object> a, Comparable<Object> b)
    {
        // Swapping the arguments, unlike negating a.compareTo(b), stays correct even when
        // compareTo returns Integer.MIN_VALUE.
        return b.compareTo(a);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed()
    {
        return NaturalOrdering.INSTANCE;
    }
}
