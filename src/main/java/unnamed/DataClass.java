/*
 * The data class of a SMIC packet, bits 8-14 of its command word: queries, controls, bulk
 * transfers and the device's notifications.
 */
package unnamed;

import java.util.HashMap;

public enum DataClass implements ValueProvider {
    SMIDC_DATA_CLASS_QUERY(0),
    SMIDC_DATA_CLASS_CONTROL(1),
    SMIDC_DATA_CLASS_BULK_ACCESS(2),
    SMIDC_DATA_CLASS_NOTIFICATION(3);

    public final int value;
    public static final HashMap valueMap = ValueProvider.buildMap(DataClass.class);

    DataClass(int value) {
        this.value = value;
    }

    @Override
    public final Integer getValue() {
        return value;
    }
}
