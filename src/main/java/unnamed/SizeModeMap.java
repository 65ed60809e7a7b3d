/*
 * Known monitors per output size for UsbDisplayDriver: each Size maps to a table of EDID key to
 * EDID hash (hex). matchesModeTable keeps a mode above the preferred resolution only when every
 * attached monitor is listed for that size with its hash. The code carries no such list, so the
 * table starts empty and the driver falls back to the preferred resolution.
 */
package unnamed;

import android.util.Size;

import java.util.HashMap;
import java.util.Map;

public final class SizeModeMap extends HashMap<Size, Map<String, String>> {

    public SizeModeMap(UsbDisplayDriver driver) {
        super();
    }
}
