/*
 * An enum constant that carries a protocol value. buildMap turns an enum class of such constants
 * into a value-to-constant map, the lookup every code enum keeps in a static field.
 */
package unnamed;

import java.util.HashMap;

public interface ValueProvider {

    Integer getValue();

    static HashMap buildMap(Class enumClass) {
        HashMap map = new HashMap();
        for (Object constant : enumClass.getEnumConstants()) {
            map.put(((ValueProvider) constant).getValue(), constant);
        }
        return map;
    }
}
