package citywindow;

/**
 * Told when the user closes a window (its close button, or a page that failed to load).
 */
public interface WindowCloseListener {
    void onWindowClose();
}
