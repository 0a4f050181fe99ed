package app.util;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * String checks and small text helpers.
 */
public class StringUtil {
    public static final Pattern IPV4_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    public static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9a-fA-F:.]{2,45}$");

    /**
     * Null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return isEmpty(str);
    }

    /**
     * Null, "" or the text "null" (any case), as a JSON or JS value that was never set reads.
     */
    public static boolean isEmptyNull(String str) {
        return isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * Null, "" or only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    /**
     * A parameter that carries no usable value: blank, or the text "null" or "undefined" that a
     * JS or JSON value without content turns into.
     */
    public static boolean isInvalid(String str) {
        if (isBlank(str)) {
            return true;
        }
        String value = str.trim();
        return "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value);
    }

    /**
     * A dotted IPv4 address such as "10.0.0.1", or an IPv6 literal such as "::1".
     */
    public static boolean isIpAddress(String str) {
        if (isEmpty(str)) {
            return false;
        }
        if (IPV4_PATTERN.matcher(str).matches()) {
            return true;
        }
        return str.indexOf(':') >= 0 && IPV6_PATTERN.matcher(str).matches();
    }

    /**
     * Non-empty and made only of the digits 0-9.
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text holds at least one Chinese (CJK) character.
     */
    public static boolean isChinese(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(str.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of English letters (a-z, A-Z) in the text.
     */
    public static int englishCount(String str) {
        int count = 0;
        if (str == null) {
            return count;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                count++;
            }
        }
        return count;
    }

    /**
     * A note key that names no note of its own (empty). Such a key stands for the note whose id
     * is held as the "strong" (selected) one.
     */
    public static boolean isStrongKey(String key) {
        return isEmpty(key);
    }

    /**
     * Whole percent of done out of total, e.g. 20 and 5 give 25. A total of 0 or less gives 0.
     */
    public static int percent(int total, int done) {
        if (total <= 0) {
            return 0;
        }
        return (int) (done * 100L / total);
    }

    /**
     * The same percent as text, e.g. 100 and 50 give "50".
     */
    public static String toPercent(int total, int done) {
        return String.valueOf(percent(total, done));
    }

    /**
     * Breaks text into lines no wider than width when drawn with paint. Line breaks in the text
     * start a new line. Returns null for empty text or a width below 1.
     */
    public static ArrayList<String> splitTextToLines(TextPaint paint, String text, int width) {
        if (paint == null || isEmpty(text) || width < 1) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        String[] paragraphs = text.split("\n");
        for (String paragraph : paragraphs) {
            if (paragraph.length() == 0) {
                lines.add(paragraph);
                continue;
            }
            int start = 0;
            while (start < paragraph.length()) {
                int count = paint.breakText(paragraph, start, paragraph.length(), true, width, null);
                if (count <= 0) {
                    count = 1;
                }
                lines.add(paragraph.substring(start, start + count));
                start += count;
            }
        }
        return lines;
    }
}
