/*
 * Collection helpers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    /**
     * A copy of the list, so later changes to the list don't reach the copy.
     */
    public static Collection toCollection(List list) {
        return new ArrayList(list);
    }
}
