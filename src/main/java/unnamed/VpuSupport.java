/*
 * Maps the two VPU support states to integer values 0 and 1, and builds valueMap from those values
 * through ValueProvider.buildMap.
 */
package unnamed;

import java.util.HashMap;

public enum VpuSupport implements ValueProvider {
    SMIDC_VPU_SUPPORTED(0),
    SMIDC_VPU_UNSUPPORTED(1);
    
    public final int value;
    public static final HashMap valueMap = ValueProvider.buildMap(VpuSupport.class);
    
    VpuSupport(int value) {
        this.value = value;
    }
    
    @Override
    public final Integer getValue() {
        return this.value;
    }
}
