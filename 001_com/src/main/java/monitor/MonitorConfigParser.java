package monitor;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a monitor configuration: one "key=value" per line, "#" starts a comment. The monitor is on
 * when "enable" is "1" or "true".
 */
public class MonitorConfigParser {

    public static final String KEY_ENABLE = "enable";

    public final Map<String, String> values = new HashMap<>();

    /**
     * Returns whether the configuration switches the monitor on.
     */
    public boolean parse(String config) {
        values.clear();
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        for (String line : config.split("\\r?\\n")) {
            String text = line.trim();
            int eq = text.indexOf('=');
            if (text.startsWith("#") || eq <= 0) {
                continue;
            }
            values.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
        }
        String enable = values.get(KEY_ENABLE);
        return "1".equals(enable) || "true".equalsIgnoreCase(enable);
    }
}
