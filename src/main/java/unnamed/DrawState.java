/*
 * Drawing state shared by the DrawCommands of one shape: the paint they draw with.
 */
package unnamed;

import android.graphics.Paint;

public final class DrawState {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
