/*
 * First-in first-out list of queued tasks.
 */
package unnamed;

import java.util.ArrayDeque;

public final class TaskList extends ArrayDeque<Task> {
}
