/*
 * Told when a group of animations starts and when all of them have ended.
 */
package unnamed;

public interface AnimationCallback {
    void onStart();

    void onEnd();
}
