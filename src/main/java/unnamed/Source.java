/*
 * What an AbstractNotifier reads its result from.
 */
package unnamed;

public interface Source {
}
