/*
 * On/off switch view (usable from XML): a rounded track with a round thumb that slides to the
 * right when checked. thumbPosition runs from 0 (off) to 1 (on) and is animated through
 * ViewRectProperty mode 5 when the state changes on screen.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Paints the switch itself rather than using a button drawable. onMeasure sizes it, onDraw paints
 * the track and thumb from thumbPosition, and setChecked either animates thumbPosition or sets it
 * directly.
 */
public class ThumbSlider extends CompoundButton {
    public static final ViewRectProperty THUMB_POS = new ViewRectProperty(Float.class, "thumbPos", 5);

    public float thumbPosition;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ObjectAnimator animator;

    public ThumbSlider(Context context) {
        this(context, null);
    }

    public ThumbSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Removing the button drawable and the background leaves onDraw as the only painting.
        setButtonDrawable(null);
        setBackground(null);
    }

    public void setThumbPosition(float position) {
        thumbPosition = position;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        float target = checked ? 1f : 0f;
        // Cancelling first stops a quick second toggle from racing an unfinished animation toward
        // the old end.
        if (animator != null) {
            animator.cancel();
        }
        // Before attach or first layout nothing is on screen and the width is unknown, so the
        // thumb jumps straight to its end.
        if (isAttachedToWindow() && isLaidOut()) {
            animator = ObjectAnimator.ofFloat(this, THUMB_POS, target);
            animator.setDuration(250);
            animator.start();
        } else {
            setThumbPosition(target);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 by 32 dp, 104 by 64 px at density 2, unless the parent's spec forces or caps
        // the size.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2f;
        paint.setColor(isChecked() ? Color.argb(0x80, 0x15, 0x65, 0xc0) : Color.argb(0x60, 0, 0, 0));
        // The track covers the middle half of the height, with corner radius h/4.
        canvas.drawRoundRect(0, h / 4f, w, h * 3 / 4f, r / 2f, r / 2f, paint);
        paint.setColor(isChecked() ? Color.rgb(0x15, 0x65, 0xc0) : Color.rgb(0xf1, 0xf1, 0xf1));
        // The thumb centre runs from r to w - r. With w 104 and h 64, r is 32, so position 0.5
        // puts the centre at 52 with radius 25.6.
        canvas.drawCircle(r + (w - 2 * r) * thumbPosition, r, r * 0.8f, paint);
    }
}
