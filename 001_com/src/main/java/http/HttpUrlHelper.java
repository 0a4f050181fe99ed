package http;

import config.ConfigManager;

/**
 * Prepares a url before a page loads it.
 */
public class HttpUrlHelper {

    /**
     * Applies the config table: host replacement and the https upgrade.
     */
    public static String processUrl(String url) {
        return ConfigManager.getInstance().processUrl(url);
    }
}
