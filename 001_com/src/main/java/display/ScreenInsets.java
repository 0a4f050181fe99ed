package display;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.torbedor.iReader.app.APP;

/**
 * Safe insets of the current activity's window: the parts of the screen taken by a display
 * cutout, as {left, top, right, bottom} in px. All 0 without a cutout or before API 28.
 */
public class ScreenInsets {

    public static int[] getInsets() {
        int[] insets = new int[4];
        Activity activity = APP.getCurrActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return insets;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }
        DisplayCutout cutout = windowInsets.getDisplayCutout();
        if (cutout != null) {
            insets[0] = cutout.getSafeInsetLeft();
            insets[1] = cutout.getSafeInsetTop();
            insets[2] = cutout.getSafeInsetRight();
            insets[3] = cutout.getSafeInsetBottom();
        }
        return insets;
    }
}
