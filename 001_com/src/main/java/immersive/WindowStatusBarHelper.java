package immersive;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons through a window "extra flags" extension that some system builds add to
 * Window and WindowManager.LayoutParams. Returns false when the system has no such extension.
 */
public class WindowStatusBarHelper {

    public static final String EXTRA_PARAMS_CLASS = "android.view.MiuiWindowManager$LayoutParams";
    public static final String DARK_MODE_FIELD = "EXTRA_FLAG_STATUS_BAR_DARK_MODE";

    private static int getDarkModeFlag() throws Exception {
        Class<?> paramsClass = Class.forName(EXTRA_PARAMS_CLASS);
        Field field = paramsClass.getField(DARK_MODE_FIELD);
        return field.getInt(null);
    }

    public static boolean setLightMode(Window window, boolean light) {
        if (window == null) {
            return false;
        }
        try {
            int flag = getDarkModeFlag();
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, light ? flag : 0, flag);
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
            int flag = getDarkModeFlag();
            Field extraFlags = WindowManager.LayoutParams.class.getField("extraFlags");
            int value = extraFlags.getInt(layoutParams);
            extraFlags.setInt(layoutParams, light ? (value | flag) : (value & ~flag));
            if (viewContainer.getParent() != null) {
                windowManager.updateViewLayout(viewContainer, layoutParams);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
