package language;

import java.util.Locale;

/**
 * The reading language default taken from the system locale.
 */
public class LanguageUtil {

    /**
     * True (show traditional Chinese) when the system locale is traditional Chinese: the Hant
     * script, or Taiwan, Hong Kong or Macau.
     */
    public static boolean getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if ("Hant".equals(locale.getScript())) {
            return true;
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }
}
