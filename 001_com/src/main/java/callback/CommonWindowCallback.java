package callback;

/**
 * Told the steps of the reader's web window, as WindowStateListener: 1 loaded, 2 showing,
 * 3 closing, 4 closed.
 */
public interface CommonWindowCallback {
    void onStateChanged(int state);
}
