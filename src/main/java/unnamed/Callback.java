/*
 * Told when a checkable item's checked state changes.
 */
package unnamed;

public interface Callback {
    void onCheckedChanged(Event event, boolean checked);
}
