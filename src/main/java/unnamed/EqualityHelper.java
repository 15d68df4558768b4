/*
 * Compares two booleans by value and hashes one with Boolean.hashCode, so equal values hash alike.
 */
package unnamed;

public final class EqualityHelper {
    private EqualityHelper() {
    }

    public static boolean equal(boolean first, boolean second) {
        return first == second;
    }

    public static int hash(boolean value) {
        return Boolean.hashCode(value);
    }
}
