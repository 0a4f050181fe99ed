package immersive;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

/**
 * Dark status bar icons through the window insets controller (API 30+), which also reaches
 * overlay windows through their views. Returns false where there is no controller.
 */
public class OverlayStatusBarHelper {

    public static boolean setLightMode(Activity activity, boolean light) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        return apply(activity.getWindow().getInsetsController(), light);
    }

    public static boolean setLightModeForView(View view, boolean light) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        return apply(view.getWindowInsetsController(), light);
    }

    private static boolean apply(WindowInsetsController controller, boolean light) {
        if (controller == null) {
            return false;
        }
        controller.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        return true;
    }
}
