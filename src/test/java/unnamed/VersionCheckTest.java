/*
 * The version comparison the firmware update rests on (DeviceInitTask, updateFirmwareOnly).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionCheckTest {
    @Test
    public void comparesTheLeadingFieldsNumerically() {
        assertTrue(VersionUtils.compare("v 4.6.1.0", "v 4.5.2.0", 4) > 0);
        assertTrue(VersionUtils.compare("v 4.5.0.0", "v 4.10.0.0", 4) < 0);
        assertEquals(0, VersionUtils.compare("v 4.5.0.0", "v 4.5.0.0", 4));
        // three fields are "v 4.6": a firmware that differs further on is a branch of the same version
        assertEquals(0, VersionUtils.compare("v 4.6.1.0", "v 4.6.2.0", 3));
        assertTrue(VersionUtils.compare("v 4.6.1.0", "v 4.9.0.0", 3) < 0);
    }
}
