/*
 * Sorts with NaturalOrdering and with its reversal, and checks that reversing ReverseOrdering
 * gives back the NaturalOrdering singleton itself.
 */
package ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class OrderingTest {

    @Test
    public void naturalAndReverseOrderAndSwapOnReversed() {
        List list = new ArrayList<>(Arrays.asList("b", "c", "a"));

        list.sort((Comparator) NaturalOrdering.INSTANCE);
        assertEquals(Arrays.asList("a", "b", "c"), list);

        list.sort((Comparator) NaturalOrdering.INSTANCE.reversed());
        assertEquals(Arrays.asList("c", "b", "a"), list);
        // assertSame requires the very same object, not an equal new comparator.
        assertSame(NaturalOrdering.INSTANCE, ReverseOrdering.INSTANCE.reversed());
    }
}
