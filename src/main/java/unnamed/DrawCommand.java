/*
 * One drawing step of a shape, drawn with a transform, the shared drawing state and an alpha.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class DrawCommand {
    public abstract void draw(Matrix transform, DrawState state, int alpha, Canvas canvas);
}
