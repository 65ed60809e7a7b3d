/*
 * Reads the firmware images bundled in the app's assets (Firmware770/smi_app.bin,
 * smi_app_intermediate.bin, vincent.bin). An image starts with its version text, e.g.
 * "v 4.6.1.0", ended by a newline or NUL.
 */
package unnamed;

import android.util.Log;

import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FirmwareLoader {
    /**
     * The version an image carries, or null when the asset is missing.
     */
    public static String readVersion(String asset) {
        byte[] image = loadBinary(0, asset);
        if (image == null) {
            return null;
        }
        int end = 0;
        while (end < image.length && image[end] != 0 && image[end] != '\n' && image[end] != '\r') {
            end++;
        }
        return new String(image, 0, end, StandardCharsets.UTF_8).trim();
    }

    /**
     * The whole image, or null when it is missing or larger than maxLength (0 means no limit).
     */
    public static byte[] loadBinary(int maxLength, String asset) {
        try (InputStream in = ApplicationContextProvider.instance.getContext().getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (maxLength > 0 && out.size() > maxLength) {
                    Log.e("FirmwareLoader", asset + " is larger than " + maxLength);
                    return null;
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("FirmwareLoader", "no asset " + asset);
            return null;
        }
    }
}
