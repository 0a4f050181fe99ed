package themedata;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a skin's value file. It has the layout of an Android values file: every element with a
 * name attribute inside the root is one item, its tag is the type and its text the value, e.g.
 * {@code <color name="theme_color_font">#FF333333</color>}.
 */
public class ThemeParser {

    /**
     * Entry of the skin archive that holds the values.
     */
    public static final String VALUES_ENTRY = "values.xml";

    public ArrayList<ThemeItem> parse(InputStream in) throws Exception {
        ArrayList<ThemeItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only elements below the root that carry a name are items.
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                String name = parser.getAttributeValue(null, "name");
                String type = parser.getName();
                if (name != null) {
                    String value = parser.nextText();
                    items.add(new ThemeItem(type, name, value == null ? "" : value.trim()));
                }
            }
            event = parser.next();
        }
        return items;
    }
}
