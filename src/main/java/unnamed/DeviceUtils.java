/*
 * Facts about the phone itself that the USB session and the main screen use.
 */
package unnamed;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class DeviceUtils {
    /**
     * The phone's hardware serial, or Build.UNKNOWN where the app may not read it.
     */
    public static String getSerial() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    /**
     * True when the phone's USB host ports are readable and none of them runs faster than USB 2.0
     * (480 Mbit/s): the adapter then has to be driven in USB 2 mode whatever the setting says.
     */
    public static boolean isUsb2Forced() {
        File[] hubs = new File("/sys/bus/usb/devices").listFiles((dir, name) -> name.startsWith("usb"));
        if (hubs == null || hubs.length == 0) {
            return false;
        }
        for (File hub : hubs) {
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(hub, "speed")))) {
                String speed = reader.readLine();
                if (speed == null || Double.parseDouble(speed.trim()) > 480) {
                    return false;
                }
            } catch (IOException | NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
