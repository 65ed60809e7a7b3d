/*
 * Unit of work with a required execute and an empty onPrepare hook.
 */
package unnamed;

public abstract class Step {
    public void onPrepare() {

    }

    public abstract void execute();
}
