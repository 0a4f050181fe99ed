/*
 * Static helpers that locate, validate and manage downloadable plugins on disk, plus a few
 * activity and window animation shortcuts. Most path helpers start from a plugin id: its prefix
 * picks the inside plugin directory or the plugin base directory. A small "pathinfo" file in that
 * directory then names the versioned APK or JAR and native library folder. checkWebPluginFit64Cpu
 * ties these together: it checks the installed version, cancels stale downloads, uninstalls
 * outdated plugins and triggers an update from cached or built-in update data. Shared state is
 * limited to the static booklistAddedMap and selectedPluginIndex fields, which any caller can
 * change.
 */
package com.torbedor.iReader.plugin;

import app.plugin.PluginInfo;
import pluginload.SoNameHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.StringRes;

import app.alarm.TaskFileCache;
import app.download3.PluginAutoDownloader;
import app.page.PageRouter;
import app.plugin.dict.PluginManager2;
import app.util.CodecUtil;

import com.beyongdodo.jni.JNIUtil;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import download.list.DownloadTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginUtil {

    public final static String EXP_DEFAULT_FILENAME = "ireader_default_path";
    public final static String EXP_MORE_FILENAME = "ireader_more_path";

    public static final String EXP_PLUG_WEB_PREFIX = "pluginweb_pub_";

    public static final String EXP_PLUG_HOT_FIX_PREFIX = "hotfix";

    public final static String PLUGIN_SUFF = ".i";
    public final static String PLUGIN_APK_SUFF = ".jar";
    public final static String PLUGINWEB_APK_SUFF = ".apk";

    public final static String PLUGIN_LIB_PATH = "pathinfo";

    public final static String PLUGIN_MAINIFEST_FILE = "plugin.meta";

    public final static String PLUGINWEB_MAINIFEST_FILE = "assets/plugin.meta";

    public final static String PLUGIN_BOOKSTORE_CONFIG_FILE = "assets/BookstoreConfig.txt";

    public final static String PLUGIN_BOOKSTORE_CONFIG = "BookstoreConfig";

    public static final String CRASH_TIME = "hotfix_crash_time";

    public static final String MAIN = "main";

    public static final String DOWNLOAD_DB_NAME = "ireader_download";
    public static int DB_VERSION = 1;

    public final static int EXP_TYPE_FONT = 1;
    public final static int EXP_TYPE_SKIN = 2;
    public final static int EXP_TYPE_COMP = 3;
    public final static int EXP_OTHER = 4;

    public final static int PLUGIN_TTS = 2;
    public final static int PLUGIN_DICT = 3;
    public final static int PLUGIN_WEB = 5;
    public final static int PDF_FIT_64_VERSION = 2;
    public final static int PDF_UPDATE_ANDROIDX_VERSION = 3;

    public static final String EXP_CONFIG = "pluginweb_pub_config";
    public final static String EXP_BOOKSTORE = "pluginweb_pub_bookstore";
    public static final String EXP_OWNER = "pluginweb_pub_owner";
    public static final String EXP_MINE = "pluginweb_pub_mine";
    public static final String EXP_PDF = "pluginweb_pub_pdf";
    public static final String EXP_SEARCH = "pluginweb_pub_search";
    public final static String EXP_UILIBRARY = "pluginweb_pub_uiLib";
    public static final String EXP_TTS = "plugin_tts";
    public static final String EXP_CLASS = "hotfix_class";
    public static final String EXP_BOOKSTORE2 = "pluginweb_pub_bookstore2";
    public static final String EXP_BOOKSTORE3 = "pluginweb_pub_bookstore3";
    public static final String EXP_CALENDAR = "pluginweb_pub_calendar";
    public static final String EXP_IM = "pluginweb_pub_im";
    public static final String EXP_BOOKDETAIL = "pluginweb_pub_bookdetail";

    public static final String EXP_DICT = "plugin_dict2";
    public static final String EXP_DICT_SP_KEY_VER = "plugin_dict2_version";
    public static final String EXP_NET = "net";

    /**
     * Process-wide record of plugins whose book list has been added; it is a plain HashMap, and
     * ids are only ever set to true through setBooklistAdded.
     */
    public static Map<String, Boolean> booklistAddedMap = new HashMap<String, Boolean>();
    public static int selectedPluginIndex = -1;
    public static final String VERSION = "plugin_version";
    public static final int NO_VERSION = 0;
    @Deprecated
    public static final int VERSION_LOCAL_INSTALL = 0;
    public final static int TTS_FIT_64_VERSION_LOWROM = 28;
    public final static int TTS_FIT_64_VERSION = 29;

    /**
     * Built once during class initialisation, when DB_VERSION is still 1, so it resolves to the
     * backup dir plus "ireader_download1.db"; later changes to the non-final DB_VERSION do not
     * alter it.
     */
    public static final String EXP_MANIFEST = PATH.getBackupDir() + "ireader_download" + (DB_VERSION) + ".db";

    public static void mkdirByShell(String dir) {
        try {
            // Runtime.exec starts the mkdir process and returns without waiting for it, so the
            // directory may not exist yet when this method returns; an IOException from starting
            // the process is rethrown unchecked.
            Runtime.getRuntime().exec(new String[]{"mkdir", dir});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void activityBottomIn(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    public static void activityLeftInLeftOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void activityRightInRightOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
    }

    public static void notifyWebPluginUpdate(String pluginID) {
        // 插件升级解析
        String defaultWebPluginUpdateInfo = PluginUtil.getDefaultWebPluginUpdateInfo(pluginID);
        // For any id other than the PDF plugin, this passes the empty string from
        // getDefaultWebPluginUpdateInfo.
        PluginAutoDownloader.parsePluginUpdates(defaultWebPluginUpdateInfo);
    }

    /**
     * for pluginweb support multi cpu architecture
     *
     * @param pluginId
     * @param version      min fit version
     * @param netFillResid toast shown when network not available
     * @param errorResid   toast shown otherwise
     * @return true: fit device false:not fit
     */
    @VersionCode(20800)
    public static boolean checkPluginFitVersion(String pluginId, double version, @StringRes int netFillResid, @StringRes int errorResid) {
        // Delegates unchanged, so both entry points share the same install, download and uninstall
        // rules.
        return PluginUtil.checkWebPluginFit64Cpu(pluginId, version, netFillResid, errorResid);
    }

    /**
     * for pluginweb support multi cpu architecture
     *
     * @param pluginId
     * @param version      min fit version
     * @param netFillResid toast shown when network not available
     * @param errorResid   toast shown otherwise
     * @return true: fit device or not installed, false: an outdated plugin was uninstalled
     */
    @VersionCode(20410)
    public static boolean checkWebPluginFit64Cpu(String pluginId, double version, @StringRes int netFillResid, @StringRes int errorResid) {
        // Stays true when the plugin is not installed at all; only the installed-but-too-old path
        // turns it to false.
        boolean valid = true;
        boolean pluginLocalVaild = false;
        AbsPlugin absPlugin = PluginFactory.createPlugin(pluginId);
        if (absPlugin != null && absPlugin.isInstall((double) PluginUtil.VERSION_LOCAL_INSTALL, false)) {
            pluginLocalVaild = true;
        }
        // Up-to-date case, for example required 3 and installed 3.5: return true at once, after
        // making sure the loaded diff plugin matches the installed version.
        if (pluginLocalVaild && absPlugin.getCurrVersion() >= version) {
            double currVer = absPlugin.getCurrVersion();
            // 已加载的diff插件版本与当前版本不一致时，加载最新版本的diff插件
            if (currVer != (PluginManager.getLoadedDiffPlugin() != null && PluginManager.getLoadedDiffPlugin().get(pluginId) != null ? PluginManager.<PluginInfo>getLoadedDiffPlugin().get(pluginId).getVersion() : currVer)) {
                PluginManager.loadLastVersionDiffPlugin(pluginId);
            }
            return true;
        }

        // Reached when the plugin is missing or older than required; a queued full download
        // recorded with a lower version is cancelled so it cannot install a build that is still
        // too old.
        String downloadID = getZipPath(pluginId);
        DownloadTask task = FileDownloadManager.getInstance().getProperty(downloadID);
        if (task != null && task.version < version) {
            FileDownloadManager.getInstance().cancel(task.getSavePath(), true);
        }

        // The same version check applies to the incremental ".diff" download, which has its own
        // path and task.
        String diffZipPath = getDiffZipPath(pluginId);
        DownloadTask diffTask = FileDownloadManager.getInstance().getProperty(diffZipPath);
        if (diffTask != null && diffTask.version < version) {
            FileDownloadManager.getInstance().cancel(diffTask.getSavePath(), true);
        }

        // Outdated install, for example required 3 and installed 2: the plugin is removed and
        // false is returned, so the caller must not use it.
        if (pluginLocalVaild) {
            //delete apk
            absPlugin.uninstall();

            valid = false;

            try {
                // The cache key is the text of TTS_FIT_64_VERSION_LOWROM, that is "28"; the stored
                // value is expected to be a JSON array of update entries.
                String rootPath = String.valueOf(PluginUtil.TTS_FIT_64_VERSION_LOWROM);
                String bookID = TaskFileCache.getInstance().readData(rootPath);
                if (!TextUtils.isEmpty(bookID)) {
                    // A cheap substring check decides first whether the cached list mentions this
                    // plugin at all; if it does not, or the cache is empty, the built-in default
                    // update info is used.
                    if (bookID.contains(pluginId)) {
                        JSONArray jsonArr = new JSONArray(bookID);
                        for (int i = 0, j = jsonArr.length(); i < j; i++) {
                            JSONObject object = jsonArr.optJSONObject(i);
                            String type = object.optString("type");
                            if (pluginId.equals(type)) {
                                // Only a listed version below the requirement triggers the default
                                // update; a matching entry at or above it stops the search without
                                // one. A blank or non-numeric version throws and is caught below.
                                if (Double.parseDouble(object.optString("version")) < version) {
                                    notifyWebPluginUpdate(pluginId);
                                    break;
                                }
                                break;
                            }
                        }
                    } else {
                        notifyWebPluginUpdate(pluginId);
                    }
                } else {
                    notifyWebPluginUpdate(pluginId);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }

            // Exactly one toast is shown, picked by network state, and only on the uninstall path.
            if (PluginRely.isNetInvalid())
                PluginRely.showToast(netFillResid);
            else
                PluginRely.showToast(errorResid);
        }
        return valid;
    }

    public static void closeNavigationBar(Activity activity) {
        // Immersive mode is used only when the device supports it and the reading config enables
        // it; otherwise the bar is dimmed with LOW_PROFILE, and only on devices reported as having
        // a navigation bar.
        if (DeviceInfor.isCanImmersive(activity.getApplicationContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            SystemBarUtil.setNavVisibility(false, activity);
        } else {
            if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    public static String getZipPath(String pluginId) {
        String path;
        // Web and hotfix plugins keep their archive inside their own plugin directory under the
        // plugin id. For example, "pluginweb_pub_pdf" gives the inside plugin path +
        // "pluginweb_pub_pdf/pluginweb_pub_pdf". All other ids use the general download location.
        if (PluginUtil.isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId)) {
            path = getPlugDir(pluginId) + pluginId;
        } else {
            path = FileDownloadConfig.getDownloadFullPath(pluginId);
        }
        return path;
    }

    // 获取增量文件路径
    public static String getDiffZipPath(String pluginId) {
        // Suffixes the full-archive path, so the diff file always sits next to the full archive.
        return getZipPath(pluginId) + ".diff";
    }

    public static String getOldVersionZipPath(String pluginId) {
        String path = PATH.getPluginBaseDir() + pluginId + PLUGIN_SUFF;
        return path;
    }

    public static String getPlugDir(String pluginId) {
        String dirs = "";
        // TTS shares the inside location with web and hotfix plugins here, although getZipPath
        // does not treat TTS that way.
        if (isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId) || PluginUtil.isTtsPlugin(pluginId)) {
            dirs = PATH.getInsidePluginPath() + pluginId + "/";
        } else {
            dirs = PATH.getPluginBaseDir() + pluginId + "/";

        }
        return dirs;
    }

    public static String getLibFileInside(String pluginId) {
        return PluginUtil.getLibFileInside(pluginId, PluginUtil.getPathInfo(pluginId));
    }

    public static String getInsidePlugDir(String pluginId) {
        return PATH.getInsidePluginPath() + pluginId + "/";
    }

    public static String getLibFileInside(String pluginId, String pathInfo) {
        // Example: id "x" with pathInfo "v2" on an arm64 device gives the inside plugin path +
        // "x/v2/lib/arm64-v8a".
        return PATH.getInsidePluginPath() + pluginId + "/" + pathInfo + "/" + PluginUtil.getLibFile(getCpuArchitecture());
    }

    /**
     * Architecture codes; getCpuArchitecture returns CPU_AMR (1) unconditionally.
     */
    public final static int CPU_X86 = 2;
    public final static int CPU_AMR = 1;
    public final static int CPU_MIPS = 3;

    /**
     * Reads the whole "pathinfo" file in the plugin directory as UTF-8 text and returns it
     * unchanged. The result is null when the file is absent or any read error occurs, because the
     * exception is swallowed.
     */
    public static String getPathInfo(String pluginId) {
        String pathInfoFile = PluginUtil.getPlugDir(pluginId) + PLUGIN_LIB_PATH;
        String pathInfo = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            if (FILE.isExist(pathInfoFile)) {
                in = new BufferedInputStream(new FileInputStream(pathInfoFile));
                out = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int len = -1;
                while ((len = in.read(data, 0, 4096)) > -1) {
                    out.write(data, 0, len);
                }
                pathInfo = new String(out.toByteArray(), "UTF-8");
                out.close();
            }
        } catch (Exception e) {
        } finally {
            FILE.close(in);
            FILE.close(out);
        }
        return pathInfo;
    }

    public static String getLibFile(int cpuType) {
        // The folder comes from JNIUtil.isArm64V8a() alone: "lib/arm64-v8a" when it returns true,
        // otherwise "lib/armeabi".
        return JNIUtil.isArm64V8a() ? "lib/arm64-v8a" : "lib/armeabi";
    }

    public static int getCpuArchitecture() {
        return CPU_AMR;
    }

    public static String getAPKPath(String pluginId) {
        String pathInfo = PluginUtil.getPathInfo(pluginId);
        return PluginUtil.getAPKPath(pluginId, pathInfo);
    }

    public static String getAPKPath(String pluginId, String pathInfo) {
        // An empty pathInfo falls back to reading the pathinfo file again.
        if (TextUtils.isEmpty(pathInfo)) {
            pathInfo = PluginUtil.getPathInfo(pluginId);
        }
        String apk;
        // Example: pathInfo "v3" gives the plugin directory + "v3.apk" for web and hotfix plugins
        // and + "v3.jar" for all others.
        if (PluginUtil.isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId)) {
            apk = PluginUtil.getPlugDir(pluginId) + pathInfo + PLUGINWEB_APK_SUFF;
        } else {
            apk = PluginUtil.getPlugDir(pluginId) + pathInfo + PLUGIN_APK_SUFF;
        }

        return apk;
    }

    public static String getFinalSoName(String type, String soName) {
        return SoNameHelper.buildFinalSoName(type, soName);
    }

    public static boolean isWebPlugin(String pluginId) {
        // Null or empty ids are never web plugins; both the "pluginweb_pub_" and "module_"
        // prefixes count.
        return !TextUtils.isEmpty(pluginId) && (pluginId.startsWith(EXP_PLUG_WEB_PREFIX) || pluginId.startsWith("module_"));
    }

    public static boolean isHotFix(String pluginId) {
        return !TextUtils.isEmpty(pluginId) && pluginId.startsWith(EXP_PLUG_HOT_FIX_PREFIX);
    }

    public static boolean isTtsPlugin(String pluginId) {
        return EXP_TTS.equals(pluginId);
    }

    public static boolean isAutoUpdatePlugin(String pluginId) {
        return EXP_BOOKSTORE.equals(pluginId);
    }

    public static void setBooklistAdded(String pluginId) {
        booklistAddedMap.put(pluginId, true);
    }

    public static boolean isBooklistAdded(String pluginId) {
        // Ids never added report false rather than failing on a missing key.
        boolean isAdded = false;
        if (booklistAddedMap.containsKey(pluginId)) {
            isAdded = booklistAddedMap.get(pluginId);
        }
        return isAdded;
    }

    // 资源id的最高字节对应所属插件
    public static String getPluginIdFromResId(int id) {
        String pluginID = null;
        // The arithmetic shift keeps the top byte, so 0x76010203 gives 0x76 and maps to
        // EXP_BOOKSTORE. Ids with the top bit set shift to a negative value and fall to default,
        // returning null.
        int header = id >> 24;
        switch (header) {
            case 0x70:
                pluginID = PluginUtil.EXP_BOOKSTORE3;
                break;
            case 0x76:
                pluginID = PluginUtil.EXP_BOOKSTORE;
                break;
            case 0x7c:
                pluginID = PluginUtil.EXP_BOOKDETAIL;
                break;
            case 0x72:
                pluginID = PluginUtil.EXP_BOOKSTORE2;
                break;
            case 0x73:
                pluginID = PluginUtil.EXP_MINE;
                break;
            case 0x78:
                pluginID = PluginUtil.EXP_CONFIG;
                break;
            case 0x79:
                pluginID = PluginUtil.EXP_SEARCH;
                break;
            case 0x67:
                pluginID = PluginUtil.EXP_PDF;
                break;
            case 0x68:
                pluginID = PluginUtil.EXP_IM;
                break;
            case 0x69:
                pluginID = PluginUtil.EXP_OWNER;
                break;
            case 0x6a:
                pluginID = PluginUtil.EXP_CALENDAR;
                break;


            default:
                break;
        }

        return pluginID;
    }

    /**
     * Returns a Resources object backed only by the plugin's APK, or null when the id maps to no
     * plugin or any step throws.
     */
    public static Resources getPluginResource(int id) {
        Resources rs = null;
        try {
            String pluginId = PluginUtil.getPluginIdFromResId(id);
            if (!TextUtils.isEmpty(pluginId)) {
                // A descriptive exception is handed to CrashHandler.throwCustomCrash before the
                // fallback resources are built; any exception it raises is caught below and yields
                // null.
                Exception exportion = new Exception("PluginResources getXXX NotFoundException on this plugin id: " + pluginId + "，res id: " + id);
                CrashHandler.throwCustomCrash(exportion);
                // AssetManager's no-argument constructor and addAssetPath are reached by
                // reflection because they are not public API.
                Class assetClass = AssetManager.class;
                AssetManager asset = (AssetManager) assetClass.newInstance();
                Method m = assetClass.getMethod("addAssetPath", String.class);
                // The pathinfo of the currently loaded diff plugin selects which versioned APK the
                // resources come from.
                String pluginPath = PluginUtil.getAPKPath(pluginId, PluginManager.getLoadedDiffPluginPathinfo(pluginId));
                m.invoke(asset, pluginPath);
                Resources main = IreaderApplication.getInstance().getResources();
                // Reusing the host display metrics and configuration keeps density and locale
                // consistent with the host app.
                rs = new Resources(asset, main.getDisplayMetrics(), main.getConfiguration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Overwrites the pathinfo file with the given text and returns false if creating or writing it
     * throws; the bytes use the platform default charset.
     */
    public static boolean writePathInfo(String pluginId, String pathInfo) {
        boolean write = true;
        File path = new File(PluginUtil.getPlugDir(pluginId) + PLUGIN_LIB_PATH);
        FileOutputStream out = null;
        try {
            if (!path.exists()) {
                path.createNewFile();
            }
            out = new FileOutputStream(path);
            out.write(pathInfo.getBytes());
        } catch (Exception e) {
            write = false;
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return write;
    }

    /**
     * Deletes only the regular files directly inside dir; subdirectories and their contents are
     * left alone, and a missing or unreadable dir is ignored.
     */
    public static void deleteFilesInDirectory(String dir) {
        File path = new File(dir);
        File[] file = path.listFiles();
        if (file == null) {
            return;
        }
        for (File f : file) {
            if (f.isFile()) {
                deleteFile(f);
            }
        }
    }

    /**
     * Recurses depth-first so each directory is emptied before deleteFile removes it; a path that
     * is not a directory is left untouched.
     */
    public static void deleteDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] es = directory.listFiles();
            for (File e : es) {
                if (e.isDirectory()) {
                    deleteDirectory(e);
                } else {
                    deleteFile(e);
                }
            }
            deleteFile(directory);
        }
    }

    public static void deleteFile(File file) {
        // Renaming to a name suffixed with the current milliseconds vacates the original path
        // before the delete runs. Both results are ignored, so a failed rename makes the delete
        // target a path that does not exist.
        File deleting = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(deleting);
        deleting.delete();
    }

    public static void createDir(String path) {
        FILE.createDir(path);
    }

    @VersionCode(20410)
    public static String getDefaultWebPluginUpdateInfo(String pkgName) {
        String upDateInfo = "";
        // Only the PDF plugin has a built-in update entry: a fixed, escaped string literal. Every
        // other id gets the empty string.
        if (EXP_PDF.equals(pkgName)) {
            upDateInfo = "[{\\\"type\\\":\\\"pluginweb_pub_pdf\\\",\\\"showName\\\":\\\"PDF插件-V3.0\\\",\\\"version\\\":\\\"3\\\",\\\"downloadType\\\":1,\\\"downloadUrl\\\":\\\"http://download.example/plugin/pdf_v3\\\",\\\"diffUrl\\\":\\\"\\\",\\\"package_name\\\":\\\"\\\"}]";
        }
        return upDateInfo;
    }

    @VersionCode(11200)
    public static String makeClassUrl(Class<?> _class) {
        return PageRouter.getClassUrl(_class);
    }

    /**
     * @param page page path
     */
    public static String makePageUrl(String page) {
        return PageRouter.buildPageUrl(page);
    }

    /**
     * @param pluginId plugin ID
     * @param page     plugin page name
     */
    public static String makePluginUrl(String pluginId, String page) {
        // Appends "/" and the page name to the plugin base URL built by PageRouter.
        return PageRouter.buildPluginUrl(pluginId) + "/" + page;
    }

    @VersionCode(11200)
    public static String makeClassUrl(String klass) {
        return PageRouter.buildClassUrl(klass);
    }

    public static void setBottomInWindowAnim(Window dialogWindow) {
        dialogWindow.setWindowAnimations(R.style.Animation_bottomIn);
    }

    public static void setBookDetailWindowAnim(Window dialogWindow) {
        dialogWindow.setWindowAnimations(R.style.Animation_menuMore);
    }

    public static boolean unZipPlugin(String pluginID, String mainiFest) {
        // Extracts from the same archive path that getZipPath reports into the directory that
        // getPlugDir reports, so both must agree on the plugin's location.
        return new CodecUtil().unzipPlugin(pluginID, mainiFest, getZipPath(pluginID), PluginUtil.getPlugDir(pluginID), true);
    }

    public static double getPluginNewestVersion(String pkgName) {
        // Null or empty names short-circuit to NO_VERSION (0) without querying PluginManager2.
        if (TextUtils.isEmpty(pkgName))
            return NO_VERSION;
        double version = PluginManager2.getInstance().getPluginVersion(pkgName);
        return version;
    }

    /**
     * 把插件目录从插件根目录移到内部插件目录
     *
     * @param pluginId
     */
    public static void movePluginDir(String pluginId) {
        final String oldDir = PATH.getPluginBaseDir() + pluginId + File.separator;
        final String newDir = PATH.getInsidePluginPath() + pluginId + File.separator;

        File f = new File(oldDir);
        // Nothing happens when the old directory is missing; otherwise the contents are copied
        // first and the old tree is deleted only afterwards.
        if (!f.exists()) {
            return;
        }
        FILE.copyFolder(oldDir, newDir);
        FILE.deleteDirectory(f);
    }

    public static String getDexCacheFilePath(String dexFileName, String dexPassWord) {
        // Example: name "a" and password "b" give the dex cache root + "a/b.dex"; an empty name
        // puts the file directly in the root.
        return getDexCacheParentDirectPath(dexFileName) + dexPassWord + ".dex";
    }

    public static String getDexCacheParentDirectPath(String dexFileName) {
        String cacheDirectPath = "";
        if (TextUtils.isEmpty(dexFileName)) {
            cacheDirectPath = PATH.getDexCacheParentDirectPath();
        } else {
            cacheDirectPath = PATH.getDexCacheParentDirectPath() + dexFileName + "/";
        }
        // Creates the directory on first use, so callers can write into the returned path straight
        // away.
        if (!FILE.isDirExist(cacheDirectPath)) {
            FILE.createDirWithFile(cacheDirectPath);
        }
        return cacheDirectPath;
    }

    @SuppressLint("SdCardPath")
    public static String getCrashTimeFilePath(Context context) {
        try {
            // getExternalCacheDir can return null, for example when external storage is
            // unavailable. The resulting exception falls through to a hard-coded path under the
            // app's package name.
            return context.getExternalCacheDir().getAbsolutePath() + File.separator + CRASH_TIME;
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + context.getPackageName() + "/cache/" + CRASH_TIME;
        }
    }
}
