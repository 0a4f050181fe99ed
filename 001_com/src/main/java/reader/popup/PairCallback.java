/*
 * Callbacks for adding or removing an index and note pair, with a count.
 */
package reader.popup;

public interface PairCallback {
    void onPairAdded(Object index, Object note, int count);

    void onPairRemoved(Object index, Object note, int count);
}
