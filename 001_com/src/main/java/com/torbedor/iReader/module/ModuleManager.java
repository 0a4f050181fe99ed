/*
 * Resolves module entry names to IModule implementations and caches them. getModule turns a name
 * into a class name under the driver package, loads the plugin first for names starting with
 * "pluginweb_pub_", creates the class through the application class loader and keeps the result in
 * mModules. bindModule builds on getModule to attach the module and pass its binder to a listener.
 * The integrate and download checks each test one bit of the mode returned by getIntegrateMode.
 */
package com.torbedor.iReader.module;

import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.plugin.PluginManager;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
    /**
     * Cache keyed by the entry name passed in, not by the class name; only modules that were
     * created successfully are stored.
     */
    public ConcurrentHashMap<String, IModule> mModules = new ConcurrentHashMap<String, IModule>();
    /**
     * Volatile, so the double-checked locking in instance() never hands out a partly built
     * manager.
     */
    public static volatile ModuleManager sInstance;
    /**
     * Each flag is a distinct bit, so a mode can combine several with OR and each check masks out
     * its own bit.
     */
    public final static int UN_INTEGRATE = 0x0001;
    public final static int ENABLE_DYNC_DOWNLOAD = 0x0002;
    public final static int DOWNLOAD_SILENT = 0x0004;
    public final static int DOWNLOAD_LOADING = 0x0008;
    public final static int DOWNLOAD_PAGING = 0x0010;

    public static ModuleManager instance() {
        if (sInstance == null) {
            synchronized (ModuleManager.class) {
                if (sInstance == null) {
                    sInstance = new ModuleManager();
                }
            }
        }
        return sInstance;
    }

    public final static String PKG_NAME = "com.torbedor.iReader.module.driver.";

    /**
     * Builds the module class name from the entry name, e.g. "net" becomes
     * "com.torbedor.iReader.module.driver.net.NetModule".
     */
    private String getModuleClzName(String eName) {
        if (TextUtils.isEmpty(eName)) {
            return null;
        }
        // e.g. "pluginweb_pub_uiLib" becomes "uiLib", giving
        // "com.torbedor.iReader.module.driver.uilib.UiLibModule".
        eName = eName.replace("pluginweb_pub_", "");

        String pkgHead, pkgCenter, clzNameSentence;
        pkgHead = PKG_NAME;
        String[] subNames = eName.split("_");
        StringBuilder enterNames = new StringBuilder();

        // Capitalizes the first letter of each part and joins the parts, e.g. "web_view" gives
        // "WebView" and the package part "webview". Each part must be non-empty, because
        // substring(0, 1) on an empty part, as from a leading or doubled underscore, throws.
        for (int i = 0; i < subNames.length; i++) {
            enterNames.append(subNames[i].substring(0, 1).toUpperCase());
            enterNames.append(subNames[i].substring(1));
        }
        clzNameSentence = enterNames.toString();
        pkgCenter = clzNameSentence.toLowerCase();
        return pkgHead + pkgCenter + "." + clzNameSentence + "Module";
    }

    /**
     * Exact, case-sensitive match against three names; getModule does not consult it.
     */
    public boolean isModule(String eName) {
        return "pluginweb_pub_uiLib".equals(eName) || "net".equals(eName) || "main".equals(eName);
    }

    /**
     * Returns UN_INTEGRATE for every name, so isIntegrate gives false and each of the other mode
     * checks gives false.
     */
    public int getIntegrateMode(String eName) {
        int mode = UN_INTEGRATE;

        return mode;
    }

    public boolean enableDyncDownload(String eName) {
        boolean result = false;
        int mode = getIntegrateMode(eName);
        if ((mode & ENABLE_DYNC_DOWNLOAD) == ENABLE_DYNC_DOWNLOAD) {
            result = true;
        }
        return result;
    }

    public boolean isDownloadSilent(String eName) {
        boolean result = false;
        int mode = getIntegrateMode(eName);
        if ((mode & DOWNLOAD_SILENT) == DOWNLOAD_SILENT) {
            result = true;
        }
        return result;
    }

    public boolean isDownloadLoading(String eName) {
        boolean result = false;
        int mode = getIntegrateMode(eName);
        if ((mode & DOWNLOAD_LOADING) == DOWNLOAD_LOADING) {
            result = true;
        }
        return result;
    }

    /**
     * Inverse test: true only when the UN_INTEGRATE bit is clear.
     */
    public boolean isIntegrate(String eName) {
        boolean result = true;
        int mode = getIntegrateMode(eName);
        if ((mode & UN_INTEGRATE) == UN_INTEGRATE) {
            result = false;
        }
        return result;
    }

    public boolean isDownloadPaging(String eName) {
        boolean result = false;
        int mode = getIntegrateMode(eName);
        if ((mode & DOWNLOAD_PAGING) == DOWNLOAD_PAGING) {
            result = true;
        }
        return result;
    }

    /**
     * Attaches the module on every call, whether or not it was cached, then passes its binder to
     * the callback. If no module can be created, neither step runs.
     */
    public <T extends IBinder> void bindModule(String eName, IModuleListener<T> callback) {
        IModule<T> module = getModule(eName);
        if (module != null) {
            module.attach();
        }

        if (callback != null && module != null) {
            T t = module.getBinder();
            callback.onBinded(t);
        }
    }

    public IModule getModule(String eName) {
        if (TextUtils.isEmpty(eName)) {
            return null;
        }
        String clzName;
        // On a cache miss, two threads may both create an instance; each returns its own instance,
        // and the later put replaces the cached one.
        IModule m = mModules.get(eName);
        if (null == m) {
            clzName = getModuleClzName(eName);
            try {
                // Names with the plugin prefix get their plugin loaded before the class is looked
                // up.
                if (eName.startsWith("pluginweb_pub_")) {
                    PluginManager.loadDiffPlugin(eName);
                }
                String logMessage = "getModule " + clzName;
                Class<?> clz = IreaderApplication.getInstance().getClassLoader().loadClass(clzName);
                m = (IModule) clz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (m != null)
                mModules.put(eName, m);
        }
        return m;
    }
}
