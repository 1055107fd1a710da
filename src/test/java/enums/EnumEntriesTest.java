/*
 * Checks the list that enumEntries returns over a small enum: its size, lookup by position, index
 * search and membership, and that an out-of-range index throws.
 */
package enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnumEntriesTest {

    enum Fan { LOW, MID, MAX }

    @Test
    public void entriesListIndexesByOrdinal() {
        List entries = EnumEntriesKt.enumEntries(Fan.values());

        assertEquals(3, entries.size());
        assertEquals(Fan.MID, entries.get(1));
        assertEquals(2, entries.indexOf(Fan.MAX));
        // Each constant occurs once, so the last index equals the first.
        assertEquals(2, entries.lastIndexOf(Fan.MAX));
        assertTrue(entries.contains(Fan.LOW));
        // another enum's constant with an ordinal in range is not an entry
        assertFalse(entries.contains(TimeUnit.MICROSECONDS));
        assertEquals(-1, entries.indexOf(TimeUnit.MICROSECONDS));
        // Index 3 is one past the three entries.
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(3));
    }
}
