/*
 * Applies the reading theme's colors to views and drawables, and builds the rounded and selector
 * backgrounds they use. Every caller shares two static colors, sFilterColor and sBackgroundColor.
 * Each apply method except applyTextColorAlpha does nothing while its color equals COLOR_NONE, and
 * reset puts both back to it. The two theme-name lookups map the same six names, one to a
 * background color and the other to a second color scaled by an alpha factor.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class ThemeColorHelper {
    /**
     * Zero also means "no color set", so fully transparent black can never serve as a theme color.
     */
    public static final int COLOR_NONE = 0;

    /**
     * Used as tint and text color; while it is 0, every filter-based method here except
     * applyTextColorAlpha does nothing.
     */
    public static int sFilterColor = 0;

    public static int sBackgroundColor = 0;

    public static final int COLOR_THEME_WHITE = 0xFF8B572A;
    public static final int COLOR_THEME_READ_WHITE = 0xFFEFD6C0;
    public static final int COLOR_THEME_BG2 = 0xFFF5F4F0;
    public static final int COLOR_THEME_BG1 = 0xFF3A3131;
    public static final int COLOR_THEME_BG3 = 0xFF022535;
    public static final int COLOR_THEME_YEJIAN7 = 0xF5181922;
    public static final int COLOR_THEME_HUYAN = 0xFFCCE8CF;
    public static final int COLOR_THEME_BG1_ALT = 0xFFC9A482;
    public static final int COLOR_THEME_HUYAN_ALT = 0xFF653C61;
    public static final int COLOR_THEME_BG3_ALT = 0xFF788593;
    public static final int COLOR_THEME_YEJIAN7_ALT = 0xFFBABABD;
    public static final int COLOR_THEME_BG_DEFAULT = COLOR_THEME_WHITE;

    /** Apply alpha to a color value */
    public static int withAlpha(int color, float alphaFactor) {
        // Only alpha is scaled and then truncated to int; e.g. 0xFF8B572A with 0.5 gives alpha
        // 127, so 0x7F8B572A.
        return Color.argb((int) (Color.alpha(color) * alphaFactor),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Create a rounded-rect drawable with solid color and stroke */
    public static Drawable createRoundedDrawable(int solidColor, int strokeColor, int strokeWidth, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(solidColor);
        // setStroke takes the width first, then the color.
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /** Create a StateListDrawable with selected/default states */
    public static Drawable createSelectorDrawable(int bgColor, int selectedStroke, int defaultStroke,
                                                   int selectedStrokeWidth, int defaultStrokeWidth, float cornerRadius) {
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(bgColor);
        selected.setStroke(selectedStrokeWidth, selectedStroke);
        selected.setCornerRadius(cornerRadius);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(bgColor);
        normal.setStroke(defaultStrokeWidth, defaultStroke);
        normal.setCornerRadius(cornerRadius);

        StateListDrawable selector = new StateListDrawable();
        // The selected state must come before the empty state set, because a StateListDrawable
        // uses the first entry that matches and the empty set matches every state.
        selector.addState(new int[]{android.R.attr.state_selected}, selected);
        selector.addState(new int[]{}, normal);
        return selector;
    }

    /** Get the background color associated with a theme name */
    public static int getThemeBgColor(String themeName) {
        // equals is called on the literal, so a null name is allowed and, like any unknown name,
        // falls back to the read_menu_bg resource color.
        if ("theme_read_white".equals(themeName)) {
            return COLOR_THEME_READ_WHITE;
        } else if ("theme_bg2".equals(themeName)) {
            return COLOR_THEME_BG2;
        } else if ("theme_bg1".equals(themeName)) {
            return COLOR_THEME_BG1;
        } else if ("theme_bg_huyan".equals(themeName)) {
            return COLOR_THEME_HUYAN;
        } else if ("theme_bg_yejian7".equals(themeName)) {
            return COLOR_THEME_YEJIAN7;
        } else if ("theme_bg3".equals(themeName)) {
            return COLOR_THEME_BG3;
        } else {
            return APP.getResources().getColor(R.color.read_menu_bg);
        }
    }

    /** Get the current theme's color with the given alpha */
    public static int getCurrentThemeColor(float alpha) {
        return getThemeColorWithAlpha(ConfigMgr.getInstance().getReadConfig().mUseTheme, alpha);
    }

    /**
     * Unlike getThemeBgColor, theme_read_white and theme_bg2 both map to COLOR_THEME_WHITE, and
     * unknown names get COLOR_THEME_BG_DEFAULT, which is the same color; e.g. "theme_bg1" with 0.5
     * gives 0x7FC9A482.
     */
    public static int getThemeColorWithAlpha(String themeName, float alphaFactor) {
        if ("theme_read_white".equals(themeName)) {
            return withAlpha(COLOR_THEME_WHITE, alphaFactor);
        } else if ("theme_bg2".equals(themeName)) {
            return withAlpha(COLOR_THEME_WHITE, alphaFactor);
        } else if ("theme_bg1".equals(themeName)) {
            return withAlpha(COLOR_THEME_BG1_ALT, alphaFactor);
        } else if ("theme_bg_huyan".equals(themeName)) {
            return withAlpha(COLOR_THEME_HUYAN_ALT, alphaFactor);
        } else if ("theme_bg_yejian7".equals(themeName)) {
            return withAlpha(COLOR_THEME_YEJIAN7_ALT, alphaFactor);
        } else if ("theme_bg3".equals(themeName)) {
            return withAlpha(COLOR_THEME_BG3_ALT, alphaFactor);
        } else {
            return withAlpha(COLOR_THEME_BG_DEFAULT, alphaFactor);
        }
    }

    /** Reset all theme colors */
    public static void reset() {
        sFilterColor = COLOR_NONE;
        sBackgroundColor = COLOR_NONE;
    }

    public static void applyBackground(View view) {
        if (sBackgroundColor != COLOR_NONE && view != null) {
            view.setBackgroundColor(sBackgroundColor);
        }
    }

    public static void applyBackgroundAlpha(View view, float alpha) {
        if (sBackgroundColor != COLOR_NONE && view != null) {
            view.setBackgroundColor(withAlpha(sBackgroundColor, alpha));
        }
    }

    public static void applyImageFilter(ImageView view) {
        if (sFilterColor != COLOR_NONE && view != null) {
            applyColorFilter(view.getDrawable());
        }
    }

    /** Apply theme color filter to a drawable */
    public static Drawable applyColorFilter(Drawable drawable) {
        if (sFilterColor != COLOR_NONE && drawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            // SRC_IN keeps the drawable's shape and alpha but replaces its colors with the filter
            // color.
            drawable.setColorFilter(sFilterColor, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static void applyAlphaFilter(Drawable drawable, float alpha) {
        if (sFilterColor != COLOR_NONE && drawable != null) {
            // SRC_ATOP with the filter color's alpha scaled; e.g. alpha 0.25 gives a tint a
            // quarter as opaque as sFilterColor.
            drawable.mutate().setColorFilter(withAlpha(sFilterColor, alpha), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void applyRoundedBackground(View view, int strokeColor) {
        if (sFilterColor != COLOR_NONE && view != null) {
            // COLOR_NONE as the fill leaves the inside transparent, so only a 2 px stroke in
            // strokeColor with dp_16 corners is drawn; the gate is sFilterColor, not strokeColor.
            Drawable drawable = createRoundedDrawable(COLOR_NONE, strokeColor, 2,
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16));
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void applySelectorBackground(View view) {
        if (sFilterColor != COLOR_NONE && view != null) {
            int selectedStroke = APP.getResources().getColor(R.color.color_common_text_accent);
            // The unselected stroke is the filter color at a quarter of its alpha; the selected
            // stroke uses the accent text color at the shape_selected_stroke_width dimension.
            int defaultStroke = withAlpha(sFilterColor, 0.25f);
            Drawable drawable = createSelectorDrawable(COLOR_NONE,
                    selectedStroke, defaultStroke,
                    APP.getResources().getDimensionPixelSize(R.dimen.shape_selected_stroke_width),
                    2,
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16));
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void applyTextColor(TextView view) {
        if (sFilterColor != COLOR_NONE && view != null) {
            view.setTextColor(sFilterColor);
        }
    }

    public static void applyTextColorAlpha(TextView view, int originalColor, float alpha) {
        // Applies even with no filter set, fading originalColor instead; view has no null check
        // here, so it must be non-null.
        if (sFilterColor == COLOR_NONE) {
            view.setTextColor(withAlpha(originalColor, alpha));
        } else {
            view.setTextColor(withAlpha(sFilterColor, alpha));
        }
    }
}
