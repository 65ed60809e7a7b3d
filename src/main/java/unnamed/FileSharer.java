/*
 * What DeviceService.shareFile needs to save a zip for the user: the context whose content resolver
 * writes it, the time the last save began (its name prefix), and the public folder it goes to.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.util.Date;

public final class FileSharer {

    /**
     * Valid both as a MediaStore relative_path and for getExternalStoragePublicDirectory.
     */
    public static String documentsDir = Environment.DIRECTORY_DOCUMENTS;

    public final Context context;
    public Date saveTime;

    public FileSharer(Context context) {
        this.context = context;
    }
}
