/*
 * Argument checks that throw when a condition does not hold.
 */
package unnamed;

/**
 * Static guards that throw at the first failed check; requireNonNegative and checkNotNull return
 * the checked value, so a call can wrap an expression inline.
 */
public final class Checks {
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Zero passes; only negative values throw, and with no message.
     */
    public static int requireNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    public static Object checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
