/*
 * A Source read directly, with no step in between.
 */
package unnamed;

public class DirectSource implements Source {
}
