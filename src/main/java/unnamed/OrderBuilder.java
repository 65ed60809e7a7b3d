/*
 * Builds a compareTo result field by field: the first pair that differs decides, and later pairs
 * are skipped. Nulls order first; other values must be Comparable.
 */
package unnamed;

public final class OrderBuilder {
    public int result;

    public final void append(Object a, Object b) {
        if (result != 0 || a == b) {
            return;
        }
        if (a == null) {
            result = -1;
        } else if (b == null) {
            result = 1;
        } else {
            result = ((Comparable) a).compareTo(b);
        }
    }
}
