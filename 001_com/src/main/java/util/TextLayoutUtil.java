package util;

/**
 * Text checks used while laying out reader overlays.
 */
public class TextLayoutUtil {

    /**
     * Null or of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
