/*
 * Type ids of the bulk-access data class that come back from the device.
 */
package unnamed;

import java.util.HashMap;

public enum BulkAccessType implements ValueProvider {
    SMIDC_BULK_ACCESS_FIRMWARE_UPDATE(6);

    public final int value;
    public static final HashMap codeMap = ValueProvider.buildMap(BulkAccessType.class);

    BulkAccessType(int value) {
        this.value = value;
    }

    @Override
    public final Integer getValue() {
        return value;
    }
}
