/*
 * Listener for the start, end and cancel of an animation. Each method does nothing until a
 * subclass overrides it.
 */
package unnamed;

public class AnimatorListener {
    public void onStart() {
    }

    public void onEnd() {
    }

    public void onCancel() {
    }
}
