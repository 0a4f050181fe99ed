package citywindow;

/**
 * Told when a page asks for its modal window: status 1 opens the window described by the json,
 * status 2 closes it and runs the json's callbacks.
 */
public interface PayStatusListener {
    void onPayStatus(String json, int status);
}
