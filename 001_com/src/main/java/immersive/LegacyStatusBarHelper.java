package immersive;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status bar icons through a vendor flag field that some older system builds add to
 * WindowManager.LayoutParams. Returns false when the fields do not exist.
 */
public class LegacyStatusBarHelper {

    public static final String DARK_ICON_FIELD = "MEIZU_FLAG_DARK_STATUS_BAR_ICON";
    public static final String FLAGS_FIELD = "meizuFlags";

    private static boolean apply(WindowManager.LayoutParams params, boolean light) throws Exception {
        Field darkIcon = WindowManager.LayoutParams.class.getDeclaredField(DARK_ICON_FIELD);
        Field flags = WindowManager.LayoutParams.class.getDeclaredField(FLAGS_FIELD);
        darkIcon.setAccessible(true);
        flags.setAccessible(true);
        int bit = darkIcon.getInt(null);
        int value = flags.getInt(params);
        int newValue = light ? (value | bit) : (value & ~bit);
        if (newValue != value) {
            flags.setInt(params, newValue);
        }
        return true;
    }

    public static boolean setLightMode(Window window, boolean light) {
        if (window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams params = window.getAttributes();
            apply(params, light);
            window.setAttributes(params);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean setLightModeForOverlay(WindowManager windowManager, WindowManager.LayoutParams layoutParams,
                                                 View viewContainer, boolean light) {
        if (windowManager == null || layoutParams == null || viewContainer == null) {
            return false;
        }
        try {
            apply(layoutParams, light);
            if (viewContainer.getParent() != null) {
                windowManager.updateViewLayout(viewContainer, layoutParams);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
