/*
 * The version comparison the firmware update rests on (DeviceInitTask, updateFirmwareOnly).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionCheckTest {
    @Test
    public void comparesTheLeadingNumbersAfterThePrefix() {
        assertTrue(VersionUtils.compare("v 4.6.1.0", "v 4.5.2.0", 4) > 0);
        assertTrue(VersionUtils.compare("v 4.5.0.0", "v 4.10.0.0", 4) < 0);
        assertEquals(0, VersionUtils.compare("v 4.6.1.0", "v 4.6.1.7", 3));
        assertTrue(VersionUtils.compare("v 4.6.1.0", "v 4.6.1.7", 4) < 0);
        assertEquals(0, VersionUtils.compare("v 4.6.1.0", "v 4.6.1.0", 4));
    }
}
