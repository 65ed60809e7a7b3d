/*
 * Shared cache of a looked-up reflective field: the entries seen so far and, in fieldValue, the
 * holder of the field found.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class FieldCache {
    public static final LinkedHashSet entries = new LinkedHashSet();
    public static final FieldCache fieldValue = new FieldCache();

    public Object value;

    public Object getValue() {
        return value;
    }
}
