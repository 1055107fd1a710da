package app.util;

/** Stand-in for Guava's IntMath.saturatedMultiply: a product that stops at the int limits. */
final class IntMath {
    static int multiply(int a, int b) {
        long product = (long) a * b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, product));
    }
}
