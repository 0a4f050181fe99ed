package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.alarm.AlarmScheduler;
import app.plugin.PluginInfo;
import app.plugin.dict.PluginBase;
import app.plugin.dict.PluginContext;
import app.util.CrashCleaner;
import dalvik.system.BaseDexClassLoader;
import plugin.DictClassLoader;

/**
 * Registry of the plugins on the device.
 * <ul>
 * <li>Installed plugins: each plugin dir (PluginUtil.getPlugDir) holding a pathinfo file, the
 * package it names and a plugin.meta; read on first use.</li>
 * <li>Default plugins: packages shipped in the app's assets under plugins/, named
 * &lt;pluginId&gt;.apk or .jar; installInitPlugins installs them when the device has none as
 * new.</li>
 * <li>Loaded diff plugins: web, module and hotfix plugins whose classes were merged into the app's
 * class loader by loadDiffPlugin, so the app finds them by name.</li>
 * </ul>
 */
public class PluginManager {

    public static final String DEFAULT_PLUGIN_DIR = "plugins";

    /** Quick crashes in a row, with a hotfix plugin loaded, after which the fix is taken out. */
    public static final int MAX_HOTFIX_CRASHES = 3;

    public static Context sContext;

    public static volatile ConcurrentHashMap<String, PluginInfo> sInstalledPlugins;

    public static final HashMap<String, Double> sDefaultPlugins = new HashMap<>();

    public static final HashMap<String, PluginInfo> sLoadedDiffPlugins = new HashMap<>();

    /**
     * Plugins whose classes are built into the app (the config plugin, from the 002_config
     * sources); an installed package of a newer version is merged in front of them.
     */
    /** Dex cache name of the app's hotfix patch (app.util.CrashCleaner.getPatchFile). */
    public static final String HOTFIX_PATCH_ID = "hotfix_patch";

    public static final String[] BUILT_IN_PLUGINS = {PluginUtil.EXP_CONFIG};

    /**
     * At attachBaseContext: remembers the app and merges the installed hotfix plugins into the
     * app's class loader before any of the classes they fix are used.
     */
    public static void init(Context app) {
        sContext = app;
        File patch = CrashCleaner.getPatchFile(app);
        if (patch.exists()) {
            // The app's own hotfix patch (HotfixManager, installed by InstallHotfixService).
            try {
                mergeIntoHost(HOTFIX_PATCH_ID, patch.getAbsolutePath(), null);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        try {
            for (String pluginId : getInstalledPlugin().keySet()) {
                if (PluginUtil.isHotFix(pluginId)) {
                    loadDiffPlugin(pluginId);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static Context getContext() {
        return sContext != null ? sContext : APP.getAppContext();
    }

    public static ConcurrentHashMap<String, PluginInfo> getInstalledPlugin() {
        if (sInstalledPlugins == null) {
            synchronized (PluginManager.class) {
                if (sInstalledPlugins == null) {
                    ConcurrentHashMap<String, PluginInfo> map = new ConcurrentHashMap<>();
                    try {
                        scanPluginDir(PATH.getInsidePluginPath(), map);
                        scanPluginDir(PATH.getPluginBaseDir(), map);
                    } catch (Throwable e) {
                        // Storage not ready yet (too early in the app's start): scanned again on
                        // the next call.
                        LOG.e(e);
                        return map;
                    }
                    sInstalledPlugins = map;
                }
            }
        }
        return sInstalledPlugins;
    }

    private static void scanPluginDir(String root, Map<String, PluginInfo> map) {
        File[] dirs = root == null ? null : new File(root).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            String pluginId = dir.getName();
            // Each id lives in one of the two roots; a stray copy in the other is not installed.
            if (!dir.isDirectory() || !new File(PluginUtil.getPlugDir(pluginId)).equals(dir)) {
                continue;
            }
            PluginInfo info = readInstalledInfo(pluginId);
            if (info != null) {
                map.put(pluginId, info);
            }
        }
    }

    private static PluginInfo readInstalledInfo(String pluginId) {
        String pathInfo = PluginUtil.getPathInfo(pluginId);
        if (TextUtils.isEmpty(pathInfo) || !FILE.isExist(PluginUtil.getAPKPath(pluginId, pathInfo))) {
            return null;
        }
        PluginInfo info = PluginInfo.parse(FILE.readPathContent(PluginUtil.getPlugDir(pluginId) + PluginBase.META_FILE));
        if (info == null) {
            return null;
        }
        info.pluginId = pluginId;
        info.pathInfo = pathInfo;
        return info;
    }

    public static void onPluginInstalled(String pluginId, PluginInfo info) {
        getInstalledPlugin().put(pluginId, info);
    }

    public static void unInstalledPlugin(String pluginId) {
        if (TextUtils.isEmpty(pluginId)) {
            return;
        }
        getInstalledPlugin().remove(pluginId);
        synchronized (sLoadedDiffPlugins) {
            sLoadedDiffPlugins.remove(pluginId);
        }
        PluginContext.removeTask(pluginId);
    }

    public static boolean isInstall(String pluginId) {
        return !TextUtils.isEmpty(pluginId) && getInstalledPlugin().containsKey(pluginId);
    }

    /**
     * Installed version, else the version shipped with the app, else 0.
     */
    public static double getPluginVersion(String pluginId) {
        if (TextUtils.isEmpty(pluginId)) {
            return 0;
        }
        PluginInfo info = getInstalledPlugin().get(pluginId);
        if (info != null) {
            return info.getVersion();
        }
        Double defaultVersion = sDefaultPlugins.get(pluginId);
        return defaultVersion == null ? 0 : defaultVersion;
    }

    public static int getBookStoreVersion() {
        return (int) getPluginVersion(PluginUtil.EXP_BOOKSTORE);
    }

    public static HashMap<String, Double> getDefaultPlugin() {
        return sDefaultPlugins;
    }

    /**
     * The plugins and their versions for the plugin task of the message-task request:
     * {"28":[{"id":..,"version":..},..]}, installed versions taking the place of shipped ones.
     */
    public static JSONObject getDefaultPluginJson() {
        HashMap<String, Double> versions = new HashMap<>(sDefaultPlugins);
        for (Map.Entry<String, PluginInfo> e : getInstalledPlugin().entrySet()) {
            versions.put(e.getKey(), e.getValue().getVersion());
        }
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, Double> e : versions.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("id", e.getKey());
                item.put("version", e.getValue());
                array.put(item);
            }
            JSONObject result = new JSONObject();
            result.put(String.valueOf(AlarmScheduler.TASK_PLUGIN), array);
            return result;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * The plugins merged into the app's class loader, by id. The values are PluginInfo, whose
     * toString is the JSON of its manifest.
     */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> getLoadedDiffPlugin() {
        return (HashMap<String, T>) sLoadedDiffPlugins;
    }

    public static String getLoadedDiffPluginPathinfo(String pluginId) {
        PluginInfo info;
        synchronized (sLoadedDiffPlugins) {
            info = sLoadedDiffPlugins.get(pluginId);
        }
        return info != null ? info.pathInfo : PluginUtil.getPathInfo(pluginId);
    }

    /**
     * Merges the installed package of the plugin into the app's class loader, once per version.
     * False when the plugin is not installed (and not built in) or its classes could not be
     * merged.
     */
    public static boolean loadDiffPlugin(String pluginId) {
        if (TextUtils.isEmpty(pluginId)) {
            return false;
        }
        synchronized (sLoadedDiffPlugins) {
            if (sLoadedDiffPlugins.containsKey(pluginId)) {
                return true;
            }
            PluginInfo info = getInstalledPlugin().get(pluginId);
            if (info == null) {
                return java.util.Arrays.asList(BUILT_IN_PLUGINS).contains(pluginId);
            }
            try {
                mergeIntoHost(pluginId, PluginUtil.getAPKPath(pluginId, info.pathInfo),
                        PluginUtil.getLibFileInside(pluginId, info.pathInfo));
                sLoadedDiffPlugins.put(pluginId, info);
                return true;
            } catch (Throwable e) {
                LOG.e(e);
                return false;
            }
        }
    }

    /**
     * Loads the installed version of a plugin whose older version was loaded before. Its classes
     * go in front of the older ones, so they are the ones found.
     */
    public static void loadLastVersionDiffPlugin(String pluginId) {
        synchronized (sLoadedDiffPlugins) {
            sLoadedDiffPlugins.remove(pluginId);
        }
        loadDiffPlugin(pluginId);
    }

    /**
     * Puts the dex elements of the package in front of those of the app's class loader.
     */
    private static void mergeIntoHost(String pluginId, String apkPath, String libDir) throws Exception {
        if (!FILE.isExist(apkPath)) {
            throw new IllegalStateException("no package for " + pluginId + ": " + apkPath);
        }
        ClassLoader host = getContext().getClassLoader();
        if (!(host instanceof BaseDexClassLoader)) {
            throw new IllegalStateException("app class loader can't take plugin classes: " + host);
        }
        File optDir = new File(getContext().getDir("dex", Context.MODE_PRIVATE), pluginId);
        optDir.mkdirs();
        DictClassLoader loader = new DictClassLoader(pluginId, apkPath, optDir.getAbsolutePath(), libDir, host);
        Object hostPathList = getField(host, BaseDexClassLoader.class, "pathList");
        Object pluginPathList = getField(loader, BaseDexClassLoader.class, "pathList");
        Field elementsField = hostPathList.getClass().getDeclaredField("dexElements");
        elementsField.setAccessible(true);
        Object[] hostElements = (Object[]) elementsField.get(hostPathList);
        Object[] pluginElements = (Object[]) elementsField.get(pluginPathList);
        Object[] merged = (Object[]) Array.newInstance(hostElements.getClass().getComponentType(),
                hostElements.length + pluginElements.length);
        System.arraycopy(pluginElements, 0, merged, 0, pluginElements.length);
        System.arraycopy(hostElements, 0, merged, pluginElements.length, hostElements.length);
        elementsField.set(hostPathList, merged);
    }

    private static Object getField(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Installs each plugin shipped in the assets whose version is newer than the installed one,
     * and records the shipped versions as the default plugins.
     */
    public static void installInitPlugins() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(DEFAULT_PLUGIN_DIR);
        } catch (Exception e) {
            LOG.e(e);
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String pluginId = name.substring(0, dot);
            String assetPath = DEFAULT_PLUGIN_DIR + "/" + name;
            try {
                AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
                if (!(plugin instanceof PluginBase)) {
                    continue;
                }
                PluginBase base = (PluginBase) plugin;
                PluginInfo shipped = PluginBase.readManifest(assets.open(assetPath), base.getManifestEntry());
                if (shipped == null) {
                    continue;
                }
                sDefaultPlugins.put(pluginId, shipped.getVersion());
                if (base.getCurrVersion() >= shipped.getVersion()) {
                    continue;
                }
                FILE.createDir(PluginUtil.getPlugDir(pluginId));
                if (FILE.copyAssets(assetPath, PluginUtil.getZipPath(pluginId))) {
                    base.install();
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Builds the class loaders of the installed plugins that keep their own classes, in the
     * background, so their dex is optimized before first use.
     */
    public static void preLoadDexFile() {
        new Thread() {
            @Override
            public void run() {
                for (String pluginId : getInstalledPlugin().keySet()) {
                    if (PluginUtil.isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId)) {
                        continue;
                    }
                    try {
                        new PluginContext(pluginId).getAPPContext();
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }
            }
        }.start();
    }

    /**
     * From the crash handler. A crash while a hotfix plugin is loaded counts against it, in the
     * crash-time file; at MAX_HOTFIX_CRASHES the hotfix plugins are removed. A new hotfix install
     * clears the count.
     */
    public static void onCrash(Context context) {
        if (context == null) {
            return;
        }
        String[] hotfixIds;
        synchronized (sLoadedDiffPlugins) {
            java.util.ArrayList<String> ids = new java.util.ArrayList<>();
            for (String id : sLoadedDiffPlugins.keySet()) {
                if (PluginUtil.isHotFix(id)) {
                    ids.add(id);
                }
            }
            hotfixIds = ids.toArray(new String[0]);
        }
        if (hotfixIds.length == 0) {
            return;
        }
        String crashFile = PluginUtil.getCrashTimeFilePath(context);
        String times = FILE.read(crashFile);
        times = times + System.currentTimeMillis() + "\n";
        if (times.trim().split("\n").length >= MAX_HOTFIX_CRASHES) {
            for (String id : hotfixIds) {
                FILE.delete(PluginUtil.getZipPath(id));
                PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(id)));
            }
            FILE.delete(crashFile);
        } else {
            FILE.writeFile(times, crashFile);
        }
    }
}
