/*
 * Keeps the catalogue of downloadable plugins, one PluginInfo per type (dictionary 11, TTS 13),
 * and turns catalogue entries into download tasks. The single instance fills the list when it is
 * constructed, from cached JSON. If the cache gives nothing, it uses built-in dictionary and TTS
 * entries instead. Later JSON passes through loadFromJson, which rebuilds the list and restores
 * the old one on a parse error. Plugins are addressed by name, which pluginTypeOf maps to a type
 * before findPlugin scans the list. TTS entries depend on SDK level: below minSdk the legacy
 * version 28 entry is forced, otherwise an entry under 28 is replaced and its download queued
 * through ensureDownloaded.
 */
package app.plugin.dict;

import android.os.Build;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import app.alarm.TaskFileCache;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import download.list.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginManager2 {

    /**
     * Holder idiom: INSTANCE is built when this class is first touched. The JVM's class
     * initialization does this once and thread-safely, so the constructor and its plugin loading
     * run on the first getInstance call.
     */
    public static class InstanceHolder {
        public static final PluginManager2 INSTANCE = new PluginManager2();

        public static PluginManager2 getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Catalogue entry, filled either from JSON or from the built-in factories below; fields are
     * public and set directly.
     */
    public static class PluginInfo {
        /**插件类型*/
        public int type;

        /**插件版本*/
        public double version;

        /**插件大小*/
        public String size;

        /**插件下载地址*/
        public String downloadUrl;

        /**插件展示名*/
        public String showName;

        public static final int TYPE_DICT = 11;
        public static final int TYPE_TTS = 13;

        /**
         * Equality and hashCode use type alone. As a result, List.indexOf and List.remove(Object)
         * in parsePluginList and replacePlugin treat two entries of the same type as the same
         * plugin, whatever their version or URL.
         */
        public boolean equals(Object event) {
            if (this == event){
                return true;
            }
            if (event != null && PluginInfo.class == event.getClass()) {
                return type == ((PluginInfo)event).type;
            }
            return false;
        }

        public int hashCode(){
            return type * 13;
        }
    }

    /**
     * Shared catalogue holding at most one entry per type after parsing. loadPlugins may replace
     * the whole list with defaultPlugins, so a reference taken earlier can then be stale.
     */
    public List<PluginInfo> plugins = new ArrayList<>(2);

    public static PluginManager2 getInstance() {
        return InstanceHolder.getInstance();
    }

    private PluginManager2() {
        loadPlugins();
    }

    /**
     * An empty or missing cache entry leaves the list empty, and the built-in defaults take its
     * place. A non-empty one gets the TTS version check instead. Any exception is swallowed,
     * leaving whatever list state was reached.
     */
    private void loadPlugins() {
        try {
            loadFromJson(TaskFileCache.getInstance().readData(String.valueOf(32)));
            if (plugins == null || plugins.size() == 0) {
                plugins = defaultPlugins();
            } else {
                upgradeTtsPlugin();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first entry whose type matches the name's type, or null. An unrecognised name
     * maps to -1 and so finds nothing unless an entry carries type -1.
     */
    private PluginInfo findPlugin(String pluginName) {
        int pluginType = pluginTypeOf(pluginName);
        int num = plugins.size();
        for (int i = 0; i < num; i++) {
            if (pluginType == plugins.get(i).type) {
                return plugins.get(i);
            }
        }
        return null;
    }

    /**
     * Only two names are recognised; any other, including null, yields -1.
     */
    private int pluginTypeOf(String pluginName) {
        int pluginType = -1;
        if ("plugin_dict2".equals(pluginName)) {
            pluginType = PluginInfo.TYPE_DICT;
        }
        if ("plugin_tts".equals(pluginName)) {
            pluginType = PluginInfo.TYPE_TTS;
        }
        return pluginType;
    }

    /**
     * Builds a fresh download task from the catalogue entry's URL, version and display name, saved
     * at the path derived from the plugin name. Returns null when the name has no catalogue entry.
     */
    private DownloadTask createDownloadProperty(String pluginName) {
        PluginInfo plugin = findPlugin(pluginName);
        if (plugin != null) {
            return new DownloadTask(17, getDownloadPath(pluginName), 0, plugin.downloadUrl,
                    "", pluginName, "", "", "", "",
                    plugin.version, plugin.showName, true, null);
        }
        return null;
    }

    public static String getDownloadPath(String pluginName) {
        return FileDownloadConfig.getDownloadFullPath(pluginName);
    }

    /**
     * Prefers a task the download manager already tracks for this plugin's path, so repeated calls
     * do not register duplicates. Otherwise it registers a new task and returns its property, or
     * null when the manager returns nothing.
     */
    public DownloadTask getPluginProperty(String pluginName) {
        FileDownloadManager instance = FileDownloadManager.getInstance();
        String downloadFullPath = getDownloadPath(pluginName);
        DownloadTask property = instance.getProperty(downloadFullPath);
        if (property != null) {
            return property;
        }
        DownloadTask pluginDownloadTask = createDownloadProperty(pluginName);
        FileDownload result = instance.add(pluginDownloadTask);
        if (result != null) {
            return result.mFileProperty;
        }
        return null;
    }

    /**
     * A return of 0 stands for a plugin missing from the catalogue.
     */
    public double getPluginVersion(String pluginName) {
        PluginInfo plugin = findPlugin(pluginName);
        if (plugin != null) {
            return plugin.version;
        }
        return 0;
    }

    public String getPluginSize(String pluginName) {
        PluginInfo plugin = findPlugin(pluginName);
        return plugin != null ? plugin.size : "";
    }

    /**
     * A defaultVersion of -1 means the installed plugin is asked for its version. If it is not
     * installed, currentVersion stays -1 and the currentVersion >= 0 test makes the result false.
     * Example: installed TTS at 28 with catalogue 29 gives true; catalogue 29 against a passed 29
     * gives false.
     */
    public boolean needsUpdate(String pluginName, double defaultVersion) {
        double currentVersion = defaultVersion;
        if (defaultVersion == -1) {
            AbsPlugin plugin = PluginFactory.createPlugin(pluginName);
            if (plugin != null && plugin.isInstall(0.0, false)) {
                currentVersion = plugin.getCurrVersion();
            }
        }
        PluginInfo plugin = findPlugin(pluginName);
        return plugin != null && currentVersion >= 0 && plugin.version > currentVersion;
    }

    /**
     * Null or empty input keeps the current list untouched instead of clearing it.
     */
    public void loadFromJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        parsePluginList(jsonStr);
    }

    /**
     * The snapshot lets a failure part way through restore the previous catalogue.
     */
    private synchronized void parsePluginList(String jsonStr) {
        List<PluginInfo> previous = new ArrayList<>(plugins);
        try {
            plugins.clear();
            JSONArray pluginArr = new JSONArray(jsonStr);
            int length = pluginArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject js = pluginArr.getJSONObject(i);

                // Missing fields fall back to the opt defaults: empty strings, type 0 and a NaN
                // version.
                PluginInfo plugin = new PluginInfo();
                plugin.downloadUrl = js.optString("downloadUrl");
                plugin.size = js.optString("size");
                plugin.type = js.optInt("type");
                plugin.version = js.optDouble("version");
                plugin.showName = js.optString("showName");

                // When one array repeats a type, the higher version wins. A later entry with an
                // equal, lower or NaN version is dropped because the < test fails.
                int exist = plugins.indexOf(plugin);
                if (exist > -1) {
                    if (plugins.get(exist).version < plugin.version) {
                        // 用新的
                        plugins.remove(exist);
                        // On low SDK the JSON entry is ignored and the legacy TTS entry is stored
                        // instead.
                        if (plugin.type == PluginInfo.TYPE_TTS) {
                            if (isLowSdk()) {
                                plugins.add(ttsPluginLegacy());
                            } else {
                                plugins.add(plugin);
                                // 保持本地版本
                                upgradeTtsPlugin();
                            }
                        } else {
                            plugins.add(plugin);
                        }
                    }
                } else {
                    if (plugin.type == PluginInfo.TYPE_TTS) {
                        if (isLowSdk()) {
                            plugins.add(ttsPluginLegacy());
                        } else {
                            // Example: a TTS entry with version 27 on a device at or above minSdk
                            // is added. upgradeTtsPlugin then finds 27 below 28, swaps in the
                            // version 29 entry and ensures its download.
                            plugins.add(plugin);
                            // 保持本地版本
                            upgradeTtsPlugin();
                        }
                    } else {
                        plugins.add(plugin);
                    }
                }
            }
        } catch (Exception e) {
            // A malformed array or element restores the snapshot, so callers never see a
            // half-built list.
            plugins.clear();
            plugins.addAll(previous);
        }
    }

    /**
     * Written as !(version >= 28) so that a NaN version from JSON also counts as too old and is
     * replaced; a missing TTS entry is added the same way.
     */
    private void upgradeTtsPlugin() {
        PluginInfo existing = findPlugin("plugin_tts");
        if (existing == null || !(existing.version >= 28)) {
            replacePlugin("plugin_tts", pickTtsPlugin());
            ensureDownloaded("plugin_tts");
        }
    }

    /**
     * List.remove(Object) matches by type through PluginInfo.equals. The old entry of that type is
     * removed and the replacement is appended at the end.
     */
    private void replacePlugin(String pluginName, PluginInfo replacement) {
        if (TextUtils.isEmpty(pluginName) || replacement == null) {
            return;
        }
        PluginInfo existing = findPlugin(pluginName);
        if (existing != null) {
            plugins.remove(existing);
        }
        plugins.add(replacement);
    }

    /**
     * Reads the public mutable minSdk on every call, so changing it changes later TTS picks.
     */
    public static boolean isLowSdk() {
        return Build.VERSION.SDK_INT < minSdk;
    }

    /**
     * Below minSdk the version 28 legacy entry is chosen, otherwise the version 29 one.
     */
    public static PluginInfo pickTtsPlugin() {
        if (isLowSdk()) {
            return ttsPluginLegacy();
        }
        return ttsPluginLatest();
    }

    /**
     * Built-in fallback entry. Each factory call returns a new object, so callers may change it
     * freely.
     */
    public static PluginInfo dictPluginInfo() {
        PluginInfo plugin = new PluginInfo();
        plugin.version = 6;
        plugin.type = PluginInfo.TYPE_DICT;
        plugin.size = "5M";
        plugin.showName = "词典";
        plugin.downloadUrl = "https://files.example/group8/M00/17/23/wKgHil2FxQ2EBAUNAAAAAC4FP5k5034375641732?v=-4QldWjW&t=wKgHil2FxQ0.";
        return plugin;
    }

    public static PluginInfo ttsPluginLatest() {
        PluginInfo plugin = new PluginInfo();
        plugin.version = 29;
        plugin.type = PluginInfo.TYPE_TTS;
        plugin.size = "14.64M";
        plugin.showName = "AI语音朗读";
        plugin.downloadUrl = "https://files.example/group81/29/Qb/4fe30c5f33de73ffe7f5baf7af178f10?v=qlhg5Msk&t=fwAAAWTV-fg.";
        return plugin;
    }

    public static PluginInfo ttsPluginLegacy() {
        PluginInfo plugin = new PluginInfo();
        plugin.version = 28;
        plugin.type = PluginInfo.TYPE_TTS;
        plugin.size = "14.08M";
        plugin.showName = "AI语音朗读";
        plugin.downloadUrl = "https://backup-files.example/group8/M00/CF/73/wKgHkGG_-26EYEm3AAAAAB8KQAQ9401662708703?v=TUHNCP4w&t=wKgHkGG_-24.";
        return plugin;
    }

    /**
     * Maps each type in the first array to its version, then checks every entry of the second
     * against that map and removes matched types. The result is true only when both arrays carry
     * the same types with equal versions. Example: [{11,6},{13,29}] against [{13,29},{11,6}] gives
     * true; against [{11,6}] alone, type 13 is left over and the result is false.
     */
    public static boolean versionsMatch(String version1Json, String version2Json) {
        try {
            SparseArrayCompat<Double> versions = new SparseArrayCompat<>();

            JSONArray versionArray1 = new JSONArray(version1Json);
            int len = versionArray1.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = versionArray1.getJSONObject(i);
                versions.put(item.optInt("type"), item.optDouble("version"));
            }

            JSONArray versionArray2 = new JSONArray(version2Json);
            len = versionArray2.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = versionArray2.getJSONObject(i);
                int type = item.optInt("type");
                double version = item.optDouble("version");

                // A type absent from the first array makes get return null, and unboxing it throws
                // into the catch, giving false. A type repeated in the second array fails the same
                // way, because its first match removed it. Double.compare counts NaN as equal to
                // NaN.
                if (Double.compare(versions.get(type), version) != 0) {
                    return false;
                } else {
                    versions.remove(type);
                }
            }

            return versions.size() == 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * New list holding the dictionary entry and the SDK-appropriate TTS entry.
     */
    public static List<PluginInfo> defaultPlugins() {
        List<PluginInfo> list = new ArrayList<>(2);
        list.add(dictPluginInfo());
        list.add(pickTtsPlugin());
        return list;
    }


    public static int minSdk = 23;

    /**
     * Returns false when no task can be obtained or a replacement cannot be added. A tracked task
     * whose recorded version is below the catalogue's is cancelled and a fresh task added, so a
     * version bump in the catalogue leads to the newer file being fetched.
     */
    public boolean ensureDownloaded(String pluginName) {
        DownloadTask pluginDownloadTask = getPluginProperty(pluginName);
        if (pluginDownloadTask == null) {
            return false;
        }
        double version = getPluginVersion(pluginName);
        if (pluginDownloadTask.version < version) {
            FileDownloadManager.getInstance().cancel(pluginDownloadTask.getSavePath(), true);
            if (FileDownloadManager.getInstance().add(createDownloadProperty(pluginName)) == null) {
                return false;
            }
        }
        return true;
    }

}
