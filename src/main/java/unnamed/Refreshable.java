/*
 * Something that can refresh itself.
 */
package unnamed;

public interface Refreshable {
    void refresh();
}
