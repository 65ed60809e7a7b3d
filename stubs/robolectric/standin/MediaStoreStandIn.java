/*
 * Stand-in for the phone's MediaStore under Robolectric, which has none: a file inserted into
 * MediaStore.Files with a relative_path and a _display_name becomes <root>/<relative_path>/<name>,
 * and openOutputStream on the Uri it returns writes that file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaStoreStandIn extends ContentProvider {
    /** The phone's shared storage, where Documents/ is. */
    public static File root;
    private final Map<Uri, File> files = new ConcurrentHashMap<>();

    /** Puts a MediaStore on the test's phone and returns its shared storage folder. */
    public static File install(Context context) {
        root = new File(context.getCacheDir().getParentFile(), "shared");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        return root;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!folder.isDirectory() && !folder.mkdirs())
            return null;
        Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
        files.put(item, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri);
        if (file == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
