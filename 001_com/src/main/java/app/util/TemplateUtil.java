package app.util;

import java.util.Map;

/**
 * Fills text templates.
 */
public class TemplateUtil {

    /**
     * Replaces every "{{name}}" in template with params' value for name (null values become "").
     * Placeholders without a parameter are left as they are.
     */
    public static String render(String template, Map<String, String> params) {
        if (template == null || params == null) {
            return template;
        }
        String result = template;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            result = result.replace("{{" + entry.getKey() + "}}", value);
        }
        return result;
    }
}
