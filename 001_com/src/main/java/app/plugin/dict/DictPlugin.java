/*
 * Wraps the dictionary plugin. It installs, uninstalls and copies the plugin package, loads the
 * plugin's dictionary class and prepares the dictionary data. initDictionary relies on
 * loadDictionary, which caches the loaded instance in the dict field. install and uninstall clear
 * that field, so the next load creates a fresh instance from the newly unpacked files. It also
 * builds a lookup address for a word on a mobile dictionary site, choosing Chinese or English mode
 * from the word's characters.
 */
package app.plugin.dict;

import android.net.Uri;
import android.text.TextUtils;

import app.plugin.PluginInfo;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 定义，翻译插件
 *
 */
public class DictPlugin extends PluginBase {

    /**
     * File name appended to the plugin directory in initDictionary to give the native core its
     * dictionary path.
     */
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    public static final String SEG_DICT_FILE_NAME = "seg_dict.xdb";

    public DictPlugin(String pluginId) {
        super(pluginId);
    }

    /**
     * Returns the base site address when the keyword is null or empty. Otherwise a single CJK
     * ideograph anywhere in the keyword selects the Chinese query form, and its absence selects
     * the English one. The trimmed keyword is URI-encoded into the %s slot, so " hello " becomes
     * an English query with q=hello.
     */
    public static String buildSearchUrl(String keyword) {
        String defaultUrl = "http://m.youdao.com/";
        if (!TextUtils.isEmpty(keyword)) {
            String url = defaultUrl;
            try {
                Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
                Matcher matcher = pattern.matcher(keyword);
                if (matcher.find()) {
                    url = "http://m.youdao.com/dict?le=chn&q=%s";
                } else {
                    url = "http://m.youdao.com/dict?le=eng&q=%s";
                }
            } catch (NullPointerException e) {
            }

            defaultUrl = String.format(url, new Object[]{Uri.encode(keyword.trim())});

        }
        return defaultUrl;
    }

    public PluginRely.IDict dict;

    /**
     * Returns the cached instance if there is one. Otherwise it instantiates the class named in
     * the plugin info through the class loader of the dictionary plugin's context and caches it.
     * Returns null when the info is missing or a reflection exception is caught.
     */
    public PluginRely.IDict loadDictionary() {
        if (this.dict != null) return this.dict;

        try {
            PluginContext outPluginContext = new PluginContext("plugin_dict2");
            if (getPluginInfo() != null) {
                this.dict = ((PluginRely.IDict) outPluginContext.getAPPContext().getClassLoader().loadClass(getPluginInfo().className).newInstance());
                return this.dict;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the plugin's own dictionary after initializing it with the plugin directory. Returns
     * null when the class could not be loaded, in which case only the DictWrapper path is set up.
     */
    public PluginRely.IDict initDictionary() {
        PluginRely.IDict dict = loadDictionary();
        if (dict != null) {
            dict.initDict(APP.getAppContext(), PluginUtil.getPlugDir("plugin_dict2"));
            // Points the native core at the dictionary data file inside the plugin directory.
            core.setDictPath(PluginUtil.getPlugDir("plugin_dict2") + DICT_FILE_NAME);
        } else {
            // Without the plugin's own class, lookups fall back to DictWrapper's engine (see
            // WindowReadHighlight.setDictText), which reads the plugin's data directory.
            DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict2"), false);
        }

        return dict;
    }

    @Override
    public boolean install() {
        try {
            // Clears any earlier extraction and the plugin directory, whether each path is a file
            // or a directory, so unpacking starts from empty. A deletion failure is only logged,
            // and removeTask runs either way.
            String pathExtract = PATH.getInsidePluginPath() + pluginId + "/";
            File file = new File(pathExtract);
            if (!file.isDirectory()) {
                PluginUtil.deleteFile(file);
            } else {
                PluginUtil.deleteDirectory(file);
            }
            File files = new File(PluginUtil.getPlugDir(pluginId));
            if (!files.isDirectory()) {
                PluginUtil.deleteFile(files);
            } else {
                PluginUtil.deleteDirectory(files);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PluginContext.removeTask(pluginId);
        }
        if (!super.install()) {
            return false;
        }
        if (!unpackPlugin(pluginId, pluginDir)) {
            return false;
        }
        // Drops the cached instance so initDictionary loads the class from the freshly unpacked
        // package instead of reusing the old one.
        dict = null;
        initDictionary();
        return true;
    }


    @Override
    public synchronized PluginInfo getPluginInfo() {
        if (pluginInfo == null) {
            pluginInfo = super.getPluginInfo();
        }

        // A version string of 6.6 is reported as 1.2.0. The rewrite changes the cached object, so
        // later callers also see 1.2.0.
        if (pluginInfo != null && "6.6".equals(pluginInfo.version)) {
            pluginInfo.version = "1.2.0";
        }
        return pluginInfo;
    }

    @Override
    public boolean uninstall() {
        // Deletes the package and unregisters the plugin, then removes the extracted files and the
        // plugin directory and clears the cached info and dictionary. Any exception makes the
        // result false, and removeTask runs on both paths.
        try {
            FILE.delete(PluginUtil.getZipPath(pluginId));
            PluginManager.unInstalledPlugin(pluginId);
            String pathExtract = PATH.getInsidePluginPath() + pluginId + "/";
            PluginUtil.deleteDirectory(new File(pathExtract));
            setPluginInfo(null);
            dict = null;
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginId)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PluginContext.removeTask(pluginId);
        }
        return false;
    }

    @Override
    public boolean copyPackageTo(String sourcePath) {
        // A copy result of -1 means failure; any other value, including 0, counts as success.
        int size = FILE.copy(PluginUtil.getZipPath(pluginId), getDestPath(pluginId, sourcePath));
        if (size != -1) {
            return true;
        }
        return false;
    }
}
