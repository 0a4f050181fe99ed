package app.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

import display.ScreenInsets;

/**
 * Sizes the reader uses to keep its text, info bars and windows clear of the status bar and of a
 * display cutout (notch). init() reads the status bar height from the resources; attachTo()
 * measures the cutout from the first window once it is laid out (API 28 and up, where the system
 * reports cutouts). Until then, and on screens without a cutout, every flag is false and every
 * cutout size 0. All sizes are in px and taken in portrait.
 */
public class InfoBarMetrics {

    /** Height of the status bar. */
    public static int barHeight;
    /** Height of the cutout at the top edge: the top safe inset. 0 without one. */
    public static int notchHeight;
    /** How far a cutout reaches in from the left or right edge. 0 without one. */
    public static int cutoutInset;
    /** Height of the reader's top info bar with the room kept for the notch; see isInfoBarShown. */
    public static int infoBarHeight;

    /** The screen has a cutout on some edge. */
    public static boolean hasCutout;
    /** The cutout sits in the top edge of the portrait screen. */
    public static boolean hasNotch;
    /** The reader keeps the status bar's room free of text when it hides the bars: hasNotch. */
    public static boolean enabled;
    /** Windows over the reader keep clear of the cutout (see getPaddings): hasCutout. */
    public static boolean isEnabled;
    /** The reader's layout padding follows the orientation (getLandscapePadding/getPortraitPadding). */
    public static boolean paddingEnabled;
    /** Views in the top corners need an extra margin to stay beside the notch. */
    public static boolean needExtraMargin;
    /** Windows set up by setupWindow draw under the status bar, so their top views move down. */
    public static boolean isTranslucent;
    /** Below API 19 the status bar cannot be made translucent, so it is not tinted. */
    public static boolean tintDisabled;
    /** The notch lies in the left half of the top edge, so the info bar puts the title right. */
    public static boolean titleOnRight;

    private static int cutoutWidth;

    /**
     * Reads the sizes the resources give. Called once when the application starts.
     */
    public static void init() {
        barHeight = Util.getStatusBarHeight();
        tintDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Measures the cutout of window once view, shown in it, has been laid out.
     */
    public static void attachTo(final Window window, final View view) {
        if (window == null || view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                measure(window.getDecorView().getRootWindowInsets(), window.getDecorView().getWidth());
            }
        });
    }

    private static void measure(WindowInsets insets, int screenWidth) {
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        List<Rect> rects = cutout == null ? null : cutout.getBoundingRects();
        hasCutout = rects != null && !rects.isEmpty();
        Rect top = null;
        if (hasCutout) {
            for (Rect rect : rects) {
                if (rect.top <= 0 && !rect.isEmpty()) {
                    top = rect;
                }
            }
        }
        hasNotch = top != null;
        notchHeight = hasNotch ? Math.max(cutout.getSafeInsetTop(), top.bottom) : 0;
        cutoutWidth = hasNotch ? top.width() : 0;
        cutoutInset = hasCutout ? Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()) : 0;
        titleOnRight = hasNotch && screenWidth > 0 && top.right <= screenWidth / 2;
        enabled = hasNotch;
        isEnabled = hasCutout;
        paddingEnabled = hasCutout;
        needExtraMargin = hasNotch;
        isTranslucent = hasNotch;
        if (hasNotch) {
            barHeight = Math.max(barHeight, notchHeight);
        }
    }

    /**
     * Lets the reader's window lay its content out beside the cutout. Must run before the
     * window's content is set.
     */
    public static void initWindowFlags(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !hasCutout) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
    }

    /**
     * Like initWindowFlags, and on a notched screen also draws the window under the status bar
     * (isTranslucent tells the caller to move its top views down).
     */
    public static void setupWindow(Window window) {
        initWindowFlags(window);
        if (window != null && isTranslucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** The cutout's safe insets in the current window, {left, top, right, bottom}. */
    public static int[] getInsets() {
        return ScreenInsets.getInsets();
    }

    /** Extra height the top info bar needs to sit below the notch. */
    public static int getTopInset() {
        return hasNotch ? notchHeight : 0;
    }

    /** Width of the cutout in the top edge, 0 without one. */
    public static int getCutoutWidth() {
        return cutoutWidth;
    }

    /**
     * Paddings {left, top, right, bottom} that keep a window over the reader clear of the cutout
     * in the current orientation; all 0 when isEnabled is false.
     */
    public static int[] getPaddings() {
        return isEnabled ? getInsets() : new int[4];
    }

    /** Layout padding of the reader in landscape: the notch then lies along the left edge. */
    public static int[] getLandscapePadding() {
        return new int[]{notchHeight, 0, 0, 0};
    }

    /** Layout padding of the reader in portrait: the notch lies along the top edge. */
    public static int[] getPortraitPadding() {
        return new int[]{0, notchHeight, 0, 0};
    }

    /**
     * True when the reader shows its top info bar. Also brings infoBarHeight up to date with the
     * current layout: the bar's height, the notch room and the 8 dp gap, as the render config
     * sizes it.
     */
    public static boolean isInfoBarShown() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        if (config.mRead_Layout != null) {
            infoBarHeight = Util.inToPixel(APP.getAppContext(), config.mRead_Layout.infoBarHeight)
                    + getTopInset() + Util.dipToPixel2(8);
        }
        return config.mEnableShowTopInfobar;
    }

    /** True when the system shows a software navigation bar, whose height it then reports. */
    public static boolean usesSystemNavigationBar() {
        return NavigationBarUtil.hasNavigationBar(APP.getAppContext());
    }
}
