/*
 * Callbacks for an index, a count, and a scale change at a zoom index.
 */
package unnamed;

public interface ValueCallback {
    void onIndex(int index);

    void onCount(int count);

    void onScaleChanged(int zoomIndex, float scale);
}
