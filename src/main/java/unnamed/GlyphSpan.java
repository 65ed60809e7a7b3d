/*
 * Replaces a text range with a single glyph drawn in the rasterizer's typeface, scaled to the
 * current font height. getSize reads the glyph's metadata fields, computes a scale from the
 * paint's ascent-to-descent height and stores the scaled width. draw uses that width for the
 * background and draws two chars from the repo's char array at the rasterizer's index. When other
 * character styles overlap the range, draw applies them to a cached TextPaint.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;

public final class GlyphSpan extends ReplacementSpan {
    public final GlyphRasterizer rasterizer;
    public TextPaint textPaint;
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    /**
     * Scaled glyph width from the most recent getSize; it is -1 until getSize has run.
     */
    public short width = -1;
    public float scale = 1.0f;

    public GlyphSpan(GlyphRasterizer rasterizer) {
        Checks.checkNotNull("rasterizer cannot be null", rasterizer);
        this.rasterizer = rasterizer;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        TextPaint textPaint;
        int length;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            CharacterStyle[] styles = spanned.getSpans(start, end, CharacterStyle.class);
            // If no other CharacterStyle covers the range (none, or only this span), the incoming
            // paint is used as is. Otherwise a copy receives every overlapping style, so their
            // colors and background take effect.
            if (styles.length == 0 || ((length = styles.length) == 1 && styles[0] == this)) {
                textPaint = paint instanceof TextPaint ? (TextPaint) paint : null;
            } else {
                // The TextPaint is created once, on first need, and later draws reuse it.
                TextPaint cachedPaint = this.textPaint;
                if (cachedPaint == null) {
                    cachedPaint = new TextPaint();
                    this.textPaint = cachedPaint;
                }
                cachedPaint.set(paint);
                for (int i = 0; i < length; i++) {
                    styles[i].updateDrawState(cachedPaint);
                }
                textPaint = cachedPaint;
            }
        } else {
            textPaint = paint instanceof TextPaint ? (TextPaint) paint : null;
        }
        if (textPaint != null) {
            if (textPaint.bgColor != 0) {
                // The background rectangle runs from x to x plus the cached width, between the
                // line's top and bottom.
                float right = this.width + x;
                int color = textPaint.getColor();
                Paint.Style style = textPaint.getStyle();
                // Color and style are put back afterward because the same paint goes on to draw
                // the surrounding text.
                textPaint.setColor(textPaint.bgColor);
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, top, right, bottom, textPaint);
                textPaint.setStyle(style);
                textPaint.setColor(color);
            }
        }
        EmojiCompat.get();
        Paint drawPaint = textPaint;
        if (drawPaint == null) {
            drawPaint = paint;
        }
        GlyphRasterizer glyphRasterizer = this.rasterizer;
        GlyphRepo repo = glyphRasterizer.repo;
        Typeface typeface = repo.typeface;
        Typeface previousTypeface = drawPaint.getTypeface();
        // The paint's typeface is swapped only for this drawText call and restored right after.
        drawPaint.setTypeface(typeface);
        // Each glyph takes two chars in the array, so index 3 draws chars 6 and 7 at the baseline.
        canvas.drawText(repo.emojiChars, glyphRasterizer.index * 2, 2, x, y, drawPaint);
        drawPaint.setTypeface(previousTypeface);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt metrics = this.fontMetrics;
        paint.getFontMetricsInt(metrics);
        // Font height is the absolute distance from ascent to descent; ascent -40 and descent 10
        // give 50.
        float fontHeight = Math.abs(metrics.descent - metrics.ascent) * 1.0f;
        GlyphRasterizer glyphRasterizer = this.rasterizer;
        ByteBufferReader heightReader = glyphRasterizer.metadata();
        int heightOffset = heightReader.fieldOffset(14);
        // Scale is the font height divided by the metadata short in field slot 14; a stored value
        // of 100 with a height of 50 gives 0.5.
        this.scale = fontHeight / (heightOffset != 0 ? heightReader.buffer.getShort(heightOffset + heightReader.position) : (short) 0);
        ByteBufferReader reader = glyphRasterizer.metadata();
        int offset = reader.fieldOffset(14);
        if (offset != 0) {
            reader.buffer.getShort(offset + reader.position);
        }
        ByteBufferReader widthReader = glyphRasterizer.metadata();
        int widthOffset = widthReader.fieldOffset(12);
        // Width is the field-12 short times the scale, cast back to short: a stored 120 at scale
        // 0.5 gives 60.
        short glyphWidth = (short) ((widthOffset != 0 ? widthReader.buffer.getShort(widthOffset + widthReader.position) : (short) 0) * this.scale);
        this.width = glyphWidth;
        // Copies the paint's metrics into the caller's object, so the line is laid out with the
        // same font metrics the scale was based on.
        if (fm != null) {
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return glyphWidth;
    }
}
