package citywindow;

/**
 * Told the steps of a window: 1 its page is loaded and it may move in, 2 it starts to show,
 * 3 it starts to close, 4 it is closed and may be taken away.
 */
public interface WindowStateListener {
    void onWindowState(int state);
}
