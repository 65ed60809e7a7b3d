/*
 * The adapter's input nodes: nodeIds holds an int[] of node ids, count how many are registered.
 */
package unnamed;

public final class InputNodeUnit {
    public Object nodeIds;
    public int count;
}
