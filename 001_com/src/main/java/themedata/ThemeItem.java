package themedata;

/**
 * One value a skin overrides, keyed like an app resource: its type ("color", "dimen",
 * "bool"...) and its entry name.
 */
public class ThemeItem {

    public String type;
    public String name;
    public String value;

    public ThemeItem(String type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    /**
     * The key a skin looks an item up by, e.g. "color/theme_color_font".
     */
    public String getKey() {
        return type + "/" + name;
    }
}
