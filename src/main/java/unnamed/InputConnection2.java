/*
 * The batch-edit part of an input connection: edits between begin and end are reported as one.
 */
package unnamed;

public interface InputConnection2 {
    boolean beginBatchEdit();

    boolean endBatchEdit();
}
