/*
 * The continuation a dispatched task resumes.
 */
package unnamed;

public interface TaskContinuation {
}
