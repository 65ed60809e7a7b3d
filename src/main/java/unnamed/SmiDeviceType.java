/*
 * Enumerates device kinds as single-bit codes (0x01 to 0x10), so each value can also be tested as
 * a flag. valueMap looks up a constant by its integer code.
 */
package unnamed;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum SmiDeviceType implements ValueProvider {

    SMIDC_CARD_TYPE(0x01),
    SMIDC_BOX_TYPE(0x02),
    SMIDC_DOCK_TYPE(0x04),
    SMIDC_INSTANTVIEW_TYPE(0x08),
    SMIDC_WIFI_DOCK_TYPE(0x10);

    SmiDeviceType(int code) {
        this.value = code;
    }

    /**
     * Built after the constants exist, so values() is complete. toMap would throw on a repeated
     * code, but every code here is distinct.
     */
    public static final Map valueMap = Stream.of(SmiDeviceType
            .values()).collect(Collectors.toMap(SmiDeviceType::getValue, Function.identity()));

    public final int value;

    @Override
    public final Integer getValue() {
        return value;
    }
}
