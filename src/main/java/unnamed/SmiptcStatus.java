/*
 * Maps the two status constants to the Integer codes 0 and 1 that getValue exposes through
 * ValueProvider.
 */
package unnamed;

public enum SmiptcStatus implements ValueProvider {
    SMIPTC_STATUS_OFF(0),
    SMIPTC_STATUS_ON(1);

    public final Integer value;

    SmiptcStatus(int value) {
        this.value = value;
    }

    @Override
    public final Integer getValue() {
        return value;
    }
}
