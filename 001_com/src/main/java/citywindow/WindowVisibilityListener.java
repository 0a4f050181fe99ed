package citywindow;

/**
 * Told when the window manager shows a window and when it has dismissed it.
 */
public interface WindowVisibilityListener {
    void onShow();

    void onDismiss();
}
