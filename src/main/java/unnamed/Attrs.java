/*
 * Attribute sets read from styles: styleAttrs is the calendar item style (insets left, right, top
 * and bottom, then fill color, shape appearance and its overlay, stroke color, stroke width and
 * text color).
 */
package unnamed;

import com.cysania.usbdisplay.SM77X.R;

public final class Attrs {
    public static final int[] styleAttrs = R.styleable.MaterialCalendarItem;
}
