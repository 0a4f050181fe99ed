/*
 * Integer codes for two search modes: text and word.
 */
package app.model2;

public class SearchModes {
    public static final int MODE_TEXT = 1;
    public static final int MODE_WORD = 3;
}
