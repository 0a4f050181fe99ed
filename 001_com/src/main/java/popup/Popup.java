package popup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A popup that waits in the PopupQueue until the home screen can show it. Of several pending
 * popups the one with the lowest priority value is shown first.
 */
public interface Popup {

    void show();

    void dismiss();

    boolean isShowing();

    /** Takes the popup out of the queue and dismisses it. */
    void close();

    /** Puts the popup in the queue, which shows it as soon as it can. */
    void enqueue();

    int getPriority();

    /** The popup's own condition for showing now, checked after the queue's. */
    boolean canShowNow();

    /** The fragment the popup shows over; null once it is gone. */
    BaseFragment getFragment();
}
