package theme;

/**
 * A reading theme as the theme gallery shows it: its name, text colour and typeface, and a
 * background colour or image.
 */
public class ReadTheme {
    public String name;
    public String fontName;
    public int textColor;
    public int bgColor;
    public String bgImage;
    public boolean useBgImage;
}
