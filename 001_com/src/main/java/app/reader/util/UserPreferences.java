/*
 * Keeps the latest comma-separated preferences list from a server JSON result in a static array,
 * replacing it only when the set of values differs.
 */
package app.reader.util;

import java.util.Arrays;

import org.json.JSONObject;

public class UserPreferences {

    public static String[] preferences;

    public static final String PREFS_KEY = "iReader_user_prefs";

    public static final String PREFS_CHANGE_ACTION = "iReader_user_prefs_change";

    public static void updatePreferences(JSONObject result) {
        try {
            String[] preValue = preferences;
            // A missing key gives "", which splits into one empty string. So prefsNew is never
            // null and then has length 1.
            String[] prefsNew = result.optString("preferences", "").split(",");
            if (preValue == null || (prefsNew != null && preValue.length != prefsNew.length)) {
                preferences = prefsNew;
            } else {
                // Both arrays are sorted in place before comparing, so order is ignored and the
                // stored array is left sorted. For example, "b,a" compared with a stored [a, b]
                // keeps the old array.
                Arrays.sort(prefsNew);
                Arrays.sort(preValue);
                if (!Arrays.equals(prefsNew, preValue)) {
                    preferences = prefsNew;
                }
            }
        } catch (Throwable ignored) {

        }
    }
}
