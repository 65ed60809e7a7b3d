/*
 * Map that keeps insertion order; putIfAbsent gives the value already there, or null.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class SafeLinkedMap extends LinkedHashMap {
}
