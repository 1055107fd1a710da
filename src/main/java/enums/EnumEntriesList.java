/*
 * A read-only List view over an enum array. Membership and index lookups use each constant's
 * ordinal to go straight to one slot instead of scanning, so they cost the same however many
 * constants there are.
 */
package enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {

    /**
     * The caller's array is kept as given, not copied. The lookups below rely on entries[i] having
     * ordinal i.
     */
    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object element) {
        // Any non-Enum argument, including null, is simply absent rather than an error.
        if (!(element instanceof Enum)) {
            return false;
        }
        return containsElement((Enum) element);
    }

    public boolean containsElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Reads the slot at the element's ordinal, or null if that ordinal is past the end. An
        // identity check then rejects a constant of another enum that happens to share the
        // ordinal.
        Enum entry = ArraysKt.getOrNull(this.entries, element.ordinal());
        return entry == element;
    }

    @Override
    public Enum get(int index) {
        // Only 0..size-1 is valid. With 3 entries, index 3 or -1 throws with the message "index:
        // 3, size: 3".
        if (index < 0 || index >= this.entries.length) throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.entries.length);
        return this.entries[index];
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return indexOfElement((Enum) element);
    }

    /**
     * An ordinal of 1 whose slot holds this same constant returns 1. A constant from another enum
     * with ordinal 1 returns -1.
     */
    public int indexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        Enum entry = ArraysKt.getOrNull(this.entries, ordinal);
        if (entry != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return lastIndexOfElement((Enum) element);
    }

    /**
     * A constant occurs in the array at most once, so the last index equals the first.
     */
    public int lastIndexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return indexOf(element);
    }
}
