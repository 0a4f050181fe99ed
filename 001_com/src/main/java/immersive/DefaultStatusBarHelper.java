package immersive;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Dark status bar icons through the platform flag SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (API 23+).
 */
public class DefaultStatusBarHelper {

    public static void setLightMode(Window window, boolean light) {
        if (window != null) {
            setLightModeForView(window.getDecorView(), light);
        }
    }

    public static void setLightModeForView(View view, boolean light) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        int flags = view.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        view.setSystemUiVisibility(flags);
    }
}
