/*
 * Adds a file or a whole folder to a zip stream. The entry names are relative to the parent folder
 * given, so zipping <cache>/FwLog_770 gives FwLog_770/ and FwLog_770/fw.txt. Also (edge-to-edge
 * screens) sets whether a window's content fits inside the system bars.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipHelper {

    /**
     * parentDir ends with a separator; name is the path below it. A folder gets its own entry
     * (so an empty one still makes a valid zip) and then each child, recursively.
     */
    public static void addToZip(String parentDir, String name, ZipOutputStream zipOutputStream) throws IOException {
        File file = new File(parentDir + name);
        if (file.isDirectory()) {
            zipOutputStream.putNextEntry(new ZipEntry(name + "/"));
            zipOutputStream.closeEntry();
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    addToZip(parentDir, name + "/" + child, zipOutputStream);
                }
            }
            return;
        }
        zipOutputStream.putNextEntry(new ZipEntry(name));
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, read);
            }
        }
        zipOutputStream.closeEntry();
    }

    public static void setFitsSystemWindows(Window window, boolean fits) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(fits);
        } else {
            View decor = window.getDecorView();
            int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(fits ? flags & ~layout : flags | layout);
        }
    }
}
