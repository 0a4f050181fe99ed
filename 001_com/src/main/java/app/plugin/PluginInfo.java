package app.plugin;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * What a plugin's manifest (plugin.meta, a JSON object) says about it, plus where it is installed.
 * <ul>
 * <li>id, version, name: the plugin's id, version text (such as "3" or "1.2.0") and display name.</li>
 * <li>className: the plugin's main class, loaded through its class loader (tts and dict plugins).</li>
 * <li>packageName and pages: page names mapped to class names, for plugin:// URLs.</li>
 * </ul>
 * pathInfo is the install directory name under the plugin dir, filled at install time.
 */
public class PluginInfo {
    public String pluginId;
    public String version;
    public String name;
    public String className;
    public String packageName;
    public String pathInfo;
    public HashMap<String, String> pages = new HashMap<>();

    /**
     * Null for empty or unparsable manifest text.
     */
    public static PluginInfo parse(String metaJson) {
        if (TextUtils.isEmpty(metaJson)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(metaJson.trim());
            PluginInfo info = new PluginInfo();
            info.pluginId = json.optString("id", null);
            info.version = json.optString("version", "0");
            info.name = json.optString("name", null);
            info.className = json.optString("className", null);
            info.packageName = json.optString("packageName", null);
            info.pathInfo = json.optString("pathInfo", null);
            JSONObject pages = json.optJSONObject("pages");
            if (pages != null) {
                Iterator<String> keys = pages.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    info.pages.put(key, pages.optString(key));
                }
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The version as a number. Text with more than one dot keeps its first two parts, so "1.2.0"
     * gives 1.2; text that is no number gives 0.
     */
    public double getVersion() {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        try {
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            String[] parts = version.split("\\.");
            try {
                return Double.parseDouble(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * Class name for a page of this plugin: the manifest's mapping, else a page name that is
     * already a class name, else the page name in the plugin's package.
     */
    public String getPageClassName(String pageName) {
        if (pageName == null) {
            return null;
        }
        String className = pages.get(pageName);
        if (!TextUtils.isEmpty(className)) {
            return className;
        }
        if (pageName.indexOf('.') >= 0 || TextUtils.isEmpty(packageName)) {
            return pageName;
        }
        return packageName + "." + pageName;
    }

    /**
     * The manifest form, so parse(toString()) gives the same info back.
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", pluginId);
            json.put("version", version);
            json.put("name", name);
            json.put("className", className);
            json.put("packageName", packageName);
            json.put("pathInfo", pathInfo);
            json.put("pages", new JSONObject(pages));
            return json.toString();
        } catch (Exception e) {
            return "{\"id\":\"" + pluginId + "\",\"version\":\"" + version + "\"}";
        }
    }
}
