package overlay;

/**
 * A view over the reader that takes every key while it shows; Back dismisses it.
 */
public interface ReadOverlay {

    boolean isShowing();

    void dismiss();
}
