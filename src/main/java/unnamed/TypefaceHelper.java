/*
 * Creates a typeface from fetched fonts (the first one), or null when its file cannot be read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

public class TypefaceHelper {
    public static final TypefaceHelper impl = new TypefaceHelper();

    public Typeface createTypeface(Context context, FontFetchResult[] fonts, int style) {
        if (fonts.length == 0) {
            return null;
        }
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fonts[0].uri, "r")) {
            if (fd == null) {
                return null;
            }
            return new Typeface.Builder(fd.getFileDescriptor()).build();
        } catch (Exception e) {
            return null;
        }
    }
}
