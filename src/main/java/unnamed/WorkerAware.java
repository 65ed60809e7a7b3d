/*
 * Marks a dispatcher that also schedules delayed work itself.
 */
package unnamed;

public interface WorkerAware {
}
