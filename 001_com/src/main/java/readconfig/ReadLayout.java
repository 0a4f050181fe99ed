package readconfig;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;

/**
 * A reading layout (page paddings and margins, info bar height, real-book mode), read from the
 * layout's preferences file, e.g. "theme_user". Lengths are in inches, as Util.inToPixel takes
 * them. The file holds one set of paddings, margins and real-book flag per layout mode: 0 one page,
 * 1 two pages side by side, 2 scrolling.
 */
public class ReadLayout {

    public static final int MODE_ONE = 0;
    public static final int MODE_TWO = 1;
    public static final int MODE_SCROLL = 2;

    /** Used for keys missing from the file. */
    public static final float DEFAULT_INFOBAR_HEIGHT = 0.2f;
    public static final float DEFAULT_PADDING_HORIZONTAL = 0.15f;
    public static final float DEFAULT_PADDING_VERTICAL = 0.08f;

    public float infoBarHeight;
    public float paddingLeft;
    public float paddingTop;
    public float paddingRight;
    public float paddingBottom;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;
    public boolean realBookMode;

    public static ReadLayout load(String file, int mode) {
        ReadLayout layout = new ReadLayout();
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(file, APP.getPreferenceMode());
        layout.infoBarHeight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_INFOBAR_HEIGHT, DEFAULT_INFOBAR_HEIGHT);
        if (mode == MODE_TWO) {
            layout.paddingLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_L_TWO, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_T_TWO, DEFAULT_PADDING_VERTICAL);
            layout.paddingRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_R_TWO, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_B_TWO, DEFAULT_PADDING_VERTICAL);
            layout.marginLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_L_TWO, 0f);
            layout.marginTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_T_TWO, 0f);
            layout.marginRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_R_TWO, 0f);
            layout.marginBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_B_TWO, 0f);
            layout.realBookMode = prefs.getBoolean(CONSTANT.KEY_READ_LAYOUT_REALBOOK_TWO, false);
        } else if (mode == MODE_SCROLL) {
            layout.paddingLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_L_SCROLL, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_T_SCROLL, DEFAULT_PADDING_VERTICAL);
            layout.paddingRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_R_SCROLL, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_B_SCROLL, DEFAULT_PADDING_VERTICAL);
            layout.marginLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_L_SCROLL, 0f);
            layout.marginTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_T_SCROLL, 0f);
            layout.marginRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_R_SCROLL, 0f);
            layout.marginBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_B_SCROLL, 0f);
            layout.realBookMode = prefs.getBoolean(CONSTANT.KEY_READ_LAYOUT_REALBOOK_SCROLL, false);
        } else {
            layout.paddingLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_L_ONE, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_T_ONE, DEFAULT_PADDING_VERTICAL);
            layout.paddingRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_R_ONE, DEFAULT_PADDING_HORIZONTAL);
            layout.paddingBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_PADDING_B_ONE, DEFAULT_PADDING_VERTICAL);
            layout.marginLeft = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_L_ONE, 0f);
            layout.marginTop = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_T_ONE, 0f);
            layout.marginRight = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_R_ONE, 0f);
            layout.marginBottom = prefs.getFloat(CONSTANT.KEY_READ_LAYOUT_MARGIN_B_ONE, 0f);
            layout.realBookMode = prefs.getBoolean(CONSTANT.KEY_READ_LAYOUT_REALBOOK_ONE, false);
        }
        return layout;
    }
}
