/*
 * Stream mapper from a map entry to its key (kind 2, the only kind in use).
 */
package unnamed;

import java.util.Map;
import java.util.function.Function;

public final class EntryKeyMapper implements Function {
    public final int kind;

    public EntryKeyMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object entry) {
        return ((Map.Entry) entry).getKey();
    }
}
