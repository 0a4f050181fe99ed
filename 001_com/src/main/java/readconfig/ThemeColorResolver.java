package readconfig;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;

import app.reader.ThemeColorHelper;

/**
 * A reading theme (page colours, background image and typeface), read from the theme's
 * preferences file, e.g. "theme_read_white".
 */
public class ThemeColorResolver {

    public String name;
    public int fontColor;
    public int bgColor;
    public String bgImagePath;
    public boolean useBgImage;
    public String fontFamily;

    /**
     * Filled by resolve for showing the theme as a swatch: its colour, the page background colour,
     * and whether the swatch needs the background image (loaded under fallbackKey).
     */
    public int color;
    public int backgroundColor;
    public boolean needsFallbackBitmap;
    public String fallbackKey;

    /**
     * Keys missing from the file fall back to the theme's known background colour and the
     * primary text colour.
     */
    public static ThemeColorResolver load(String file) {
        ThemeColorResolver theme = new ThemeColorResolver();
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(file, APP.getPreferenceMode());
        theme.name = prefs.getString(CONSTANT.KEY_READ_THEME_DAY_NAME, file);
        theme.fontColor = prefs.getInt(CONSTANT.KEY_READ_THEME_DAY_FONTCOLOR,
                APP.getResources().getColor(R.color.common_text_primary));
        theme.bgColor = prefs.getInt(CONSTANT.KEY_READ_THEME_DAY_BGCOLOR, ThemeColorHelper.getThemeBgColor(file));
        theme.bgImagePath = prefs.getString(CONSTANT.KEY_READ_THEME_DAY_BGIMGPATH, null);
        theme.useBgImage = prefs.getBoolean(CONSTANT.KEY_READ_THEME_DAY_USEBGIMG, false)
                && !TextUtils.isEmpty(theme.bgImagePath);
        theme.fontFamily = prefs.getString(CONSTANT.KEY_READ_THEME_DAY_FONTFAMILY, null);
        return theme;
    }

    public static ThemeColorResolver resolve(String file) {
        ThemeColorResolver theme = load(file);
        theme.color = theme.bgColor;
        theme.backgroundColor = theme.bgColor;
        theme.needsFallbackBitmap = theme.useBgImage;
        theme.fallbackKey = theme.bgImagePath;
        return theme;
    }
}
