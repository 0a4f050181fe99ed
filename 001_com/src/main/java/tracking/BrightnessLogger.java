package tracking;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import event.EventTracker;

/**
 * Click events of the reader's menus and settings, recorded through EventTracker.
 */
public class BrightnessLogger {

    /**
     * A setting was changed to value (brightness, font...) on the current page.
     */
    public static void log(String value, String resType, String resName) {
        EventTracker.trackClick(EventTracker.getCurrentPage(), value, resType, resName);
    }

    public static void logEvent(String page, String resId, String resType, String resName) {
        EventTracker.trackClick(page, resId, resType, resName);
    }

    public static void logEvent(BaseFragment page, String resId, String resType, String resName) {
        EventTracker.trackClick(page, resId, resType, resName);
    }

    /**
     * A click on the current page.
     */
    public static void logEvent(String resType, String resName) {
        EventTracker.trackClick(EventTracker.getCurrentPage(), "", resType, resName);
    }

    public static void logBookEvent(BaseFragment page, String resId, String resType, String resName) {
        EventTracker.trackClick(page, resId, resType, resName);
    }

    public static void trackClick(BaseFragment page, String resId, String resType, String resName) {
        EventTracker.trackClick(page, resId, resType, resName);
    }
}
