/*
 * Static shortcuts for reading colours, sizes, drawables and strings from the application's
 * resources. Also factories for rounded-rectangle backgrounds, a pressed-state selector, and
 * paints copied from one shared template.
 */
package app.util;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

public class ResourceHelper {

    /**
     * A theme-less lookup through APP's Resources; an unknown id makes Resources throw.
     */
    public static int getColor(int resId) {
        return APP.getResources().getColor(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return APP.getResources().getDimensionPixelSize(resId);
    }

    public static Drawable getDrawable(int drawableId) {
        return APP.getResources().getDrawable(drawableId);
    }

    @TargetApi(16)
    public static Drawable createGradient(float cornerRadius, GradientDrawable.Orientation orientation, int[] humor_colors) {
        GradientDrawable gradientDrawable = new GradientDrawable(orientation, humor_colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);

        return gradientDrawable;
    }

    /**
     * StateListDrawable uses the first state set that matches, and the empty set matches every
     * state. The pressed entry must therefore be added first, or it would never show.
     */
    public static Drawable createPressedSelector() {
        StateListDrawable backgroundSelector = new StateListDrawable();
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PluginRely.getAppContext().getResources().getColor(R.color.item_pressed_color)));
        backgroundSelector.addState(new int[0], new ColorDrawable(PluginRely.getAppContext().getResources().getColor(R.color.transparent)));
        return backgroundSelector;
    }

    /**
     * Template only: createPaint copies it, so callers never change the shared instance.
     */
    public static final Paint defaultPaint;
    static {
        defaultPaint = new Paint();
    }
    public static Paint createDefaultPaint() {
        return createPaint(0);
    }
    public static Paint createPaint(int flags) {
        Paint paint = new Paint(defaultPaint);
        // setFlags replaces every flag copied from the template, so the result carries exactly
        // DITHER_FLAG plus the given flags. createPaint(Paint.ANTI_ALIAS_FLAG) yields dither and
        // anti-alias; createDefaultPaint yields dither only.
        paint.setFlags(Paint.DITHER_FLAG | flags);
        return paint;
    }

    /**
     * The stroke is drawn along the rounded outline, over the filled background.
     */
    public static Drawable createStrokedRoundRect(int strokeWidth, int strokeColor, float cornerRadius, int bgColor) {
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setCornerRadius(cornerRadius);
        bgDrawable.setColor(bgColor);
        bgDrawable.setStroke(strokeWidth, strokeColor);

        return bgDrawable;
    }

    public static String getString(int id){
        return APP.getResources().getString(id);
    }

    /**
     * Uses the resource string as a format pattern, as Resources.getString does with arguments.
     */
    public static String getString(int id,Object... formatArgs){
        return APP.getResources().getString(id,formatArgs);
    }
}
