/*
 * Declares SIZE as 2, next to a private array holding 1 and 2.
 */
package app.util;

public abstract class Constants {
    private static final int[] SIZES = new int[] {1, 2};
    public static final int SIZE = 2;
}
