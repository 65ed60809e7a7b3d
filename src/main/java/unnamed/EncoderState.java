/*
 * State kept with an animation: the surface view it draws on, whose parent is redrawn each frame.
 */
package unnamed;

import android.view.View;

public final class EncoderState {
    public final View surface;

    public EncoderState(View surface) {
        this.surface = surface;
    }
}
