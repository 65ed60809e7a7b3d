/*
 * Maps a font file given by content URI into memory, read-only; null when it cannot be opened.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class FontFileUtils {
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        // Closing the descriptor and stream on return does not end the mapping: a mapped buffer
        // stays valid after the channel that made it is closed.
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                // The map starts at offset 0 and spans the whole file, so position 0 is the font's
                // start, where readMetadata reads the table directory.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            // A missing file also lands here, since FileNotFoundException is an IOException.
            return null;
        }
    }
}
