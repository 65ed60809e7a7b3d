/*
 * One glyph of a GlyphRepo: its index there and its metadata table.
 */
package unnamed;

public final class GlyphRasterizer {
    public final GlyphRepo repo;
    public final int index;
    public final ByteBufferReader item;

    public GlyphRasterizer(GlyphRepo repo, int index, ByteBufferReader item) {
        this.repo = repo;
        this.index = index;
        this.item = item;
    }

    public ByteBufferReader metadata() {
        return item;
    }
}
