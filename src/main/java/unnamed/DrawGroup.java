/*
 * A group that draws its child commands in list order, each with the group's own transform and the
 * caller's state, alpha and canvas.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public final class DrawGroup extends DrawCommand {
    public final ArrayList children;
    public final Matrix transform;

    public DrawGroup(ArrayList children, Matrix transform) {
        super();
        this.children = children;
        this.transform = transform;
    }

    // Children are drawn with this group's own matrix; the passed matrix is not used.
    @Override
    public final void draw(Matrix intermediate, DrawState state, int alpha, Canvas canvas) {
        // The size is read once before the loop, so the list must not change while drawing.
        int length = children.size();
        for(int i = 0; i < length; i++){
                DrawCommand child = (DrawCommand) children.get(i);
                child.draw(this.transform, state, alpha, canvas);
        }

    }
}
