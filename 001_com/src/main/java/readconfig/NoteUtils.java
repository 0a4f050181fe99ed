package readconfig;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;

/**
 * A reading style (line spacing, paragraph spacing and first-line indent), read from the style's
 * preferences file, e.g. "theme_user". Spacings are fractions of the font size, as the engine's
 * setConfigLineSpacePer and setConfigSectSpacePer take them; the indent is counted in characters.
 */
public class NoteUtils {

    /** Used for keys missing from the file; the same as the engine's own defaults. */
    public static final float DEFAULT_LINE_SPACE = 0.3f;
    public static final float DEFAULT_SECT_SPACE = 0.5f;
    public static final float DEFAULT_INDENT_WIDTH = 2f;

    public float lineSpace;
    public float sectSpace;
    public float indentWidth;

    public static NoteUtils load(String file) {
        NoteUtils style = new NoteUtils();
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(file, APP.getPreferenceMode());
        style.lineSpace = prefs.getFloat(CONSTANT.KEY_READ_STYLE_LINESPACE, DEFAULT_LINE_SPACE);
        style.sectSpace = prefs.getFloat(CONSTANT.KEY_READ_STYLE_SECTSPACE, DEFAULT_SECT_SPACE);
        style.indentWidth = prefs.getFloat(CONSTANT.KEY_READ_STYLE_INDENTCHAR, DEFAULT_INDENT_WIDTH);
        return style;
    }
}
