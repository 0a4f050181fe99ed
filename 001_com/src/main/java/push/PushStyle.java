package push;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * How a push notification is drawn. type 4 is the book update style, 5 the picture styles
 * described by items (item type 0 plain, 1/3 small picture, 3 with a button, 2/4 big picture);
 * anything else is a plain notification. The three colours are optional and used together.
 */
public class PushStyle {

    public String type = "0";
    public String titleColor;
    public String contentColor;
    public String backgroundColor;
    public ArrayList<PushStyleItem> items = new ArrayList<PushStyleItem>();

    public static class PushStyleItem {
        public int type;
        public String imageUrl;
        public String leftButtonText;
        public String leftButtonLink;
        public String rightButtonText;
        public String rightButtonLink;
    }

    public boolean hasColors() {
        return !TextUtils.isEmpty(titleColor) && !TextUtils.isEmpty(contentColor)
                && !TextUtils.isEmpty(backgroundColor);
    }

    /**
     * Colours are "#RRGGBB" or "#AARRGGBB"; a bad value throws IllegalArgumentException.
     */
    public int getTitleColor() {
        return Color.parseColor(titleColor);
    }

    public int getContentColor() {
        return Color.parseColor(contentColor);
    }

    public int getBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }
}
