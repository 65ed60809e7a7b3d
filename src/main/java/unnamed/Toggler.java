/*
 * Something with an on/off state that can be set.
 */
package unnamed;

public interface Toggler {
    void setToggled(boolean toggled);
}
