/*
 * The emoji font: its typeface and the chars of every glyph, two per glyph.
 */
package unnamed;

import android.graphics.Typeface;

public final class GlyphRepo {
    public final Typeface typeface;
    public final char[] emojiChars;

    public GlyphRepo(Typeface typeface, char[] emojiChars) {
        this.typeface = typeface;
        this.emojiChars = emojiChars;
    }
}
