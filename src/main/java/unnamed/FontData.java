/*
 * A loaded emoji font: its typeface and its emoji metadata table.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontData {
    public final Typeface typeface;
    public final ByteBufferReader metadata;

    public FontData(Typeface typeface, ByteBufferReader metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
