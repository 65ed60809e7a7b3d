/*
 * An event passed to a Callback or Listener.
 */
package unnamed;

public interface Event {
}
