package util;

/**
 * Text checks.
 */
public class TextUtil {

    /**
     * Null or of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
