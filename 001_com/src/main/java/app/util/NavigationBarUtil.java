package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Facts about the system navigation bar. Heights are measured as the part of the real screen the
 * app's window cannot use, so they are 0 when the bar is hidden or absent.
 */
public class NavigationBarUtil {

    /**
     * True when the device shows a software navigation bar.
     */
    public static boolean hasNavigationBar(Context context) {
        if (context == null) {
            return false;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        // Without the system flag, a device with neither a menu nor a back key has a soft bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Height in px of the navigation bar now on screen.
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        return measure(activity.getWindowManager().getDefaultDisplay());
    }

    public static int getNavigationBarHeightFromContext(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        return measure(windowManager.getDefaultDisplay());
    }

    /**
     * The gap between the real screen and the usable area, along the side the bar sits on.
     */
    private static int measure(Display display) {
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        if (usable.y < real.y) {
            return real.y - usable.y;
        }
        if (usable.x < real.x) {
            return real.x - usable.x;
        }
        return 0;
    }

    /**
     * True while the activity's window leaves room for a visible navigation bar.
     */
    public static boolean isNavigationBarShown(Activity activity) {
        if (activity == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            return false;
        }
        View navigationBar = decorView.findViewById(android.R.id.navigationBarBackground);
        if (navigationBar != null) {
            return navigationBar.getVisibility() == View.VISIBLE && navigationBar.getHeight() > 0;
        }
        return getNavigationBarHeight(activity) > 0;
    }

    /**
     * The navigation bar colour can be set by the app from Lollipop on.
     */
    public static boolean isSupportNavigationColor(Activity activity) {
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
