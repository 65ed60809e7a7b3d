/*
 * Position and velocity of a spring at one moment.
 */
package unnamed;

public final class SpringState {
    public final float position;
    public final float velocity;

    public SpringState(float position, float velocity) {
        this.position = position;
        this.velocity = velocity;
    }
}
