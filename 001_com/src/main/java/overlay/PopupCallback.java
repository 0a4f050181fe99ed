package overlay;

/**
 * Told when a view floating over the page is shown, hidden (it can come back) or dismissed (it
 * is gone for good).
 */
public interface PopupCallback {

    void onShown();

    void onHidden();

    void onDismissed();
}
