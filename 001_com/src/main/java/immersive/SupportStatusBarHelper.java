package immersive;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dark status bar icons on API 23+: the window draws its own bar background (the flag is ignored
 * on a translucent bar) and the light-status-bar flag is set. Returns false below API 23.
 */
public class SupportStatusBarHelper {

    public static boolean setLightMode(Window window, boolean light) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return setLightModeForView(window.getDecorView(), light);
    }

    public static boolean setLightModeForView(View view, boolean light) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        DefaultStatusBarHelper.setLightModeForView(view, light);
        return true;
    }
}
