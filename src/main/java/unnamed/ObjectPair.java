/*
 * Immutable pairing of a ResultCode key with any value. It can be used as a Map.Entry, sorted, or
 * serialized.
 */
package unnamed;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public final class ObjectPair implements Map.Entry, Comparable, Serializable {

    public ObjectPair(ResultCode key, Object value) {
        super();
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    /**
     * Always throws, so a pair never changes after construction.
     */
    @Override
    public final Object setValue(Object newValue) {

        throw new UnsupportedOperationException();
    }

    /**
     * Orders by key first, then by value, combining both through OrderBuilder and returning its
     * result. Passing anything but an ObjectPair throws ClassCastException.
     */
    @Override
    public final int compareTo(Object other) {

        ObjectPair pair = (ObjectPair) other;
        OrderBuilder builder = new OrderBuilder();
        builder.result = 0;
        builder.append(this.key, pair.key);

        builder.append(this.value, pair.value);
        return builder.result;
    }

    /**
     * Equal to any Map.Entry whose key and value are both equal, nulls included. This follows the
     * Map.Entry contract, so it can match entries of other map types.
     */
    @Override
    public final boolean equals(Object other) {
        return other == this || other instanceof Map.Entry && Objects.equals(this.key, ((Map.Entry)other).getKey()) && Objects.equals(this.value, ((Map.Entry)other).getValue());
    }

    /**
     * XOR of the key and value hashes, with null counting as 0, as the Map.Entry contract requires
     * so that equal entries hash alike.
     */
    @Override
    public final int hashCode() {
        int hashCode = Objects.hashCode(this.key);

        int valueHashCode = Objects.hashCode(this.value);
        return hashCode ^ valueHashCode;
    }

    /**
     * Renders as (key,value), for example (A,5).
     */
    @Override
    public final String toString() {
        StringBuilder text = new StringBuilder();
        text.append('(');
        text.append(this.key);
        text.append(',');
        text.append(this.value);
        text.append(')');
        return text.toString();
    }

    public final Object key;
    public final Object value;
}
