package app.plugin.dict;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.reader.util.PluginContextWrapper;
import download.list.JsonResultCallback;
import plugin.DictClassLoader;

/**
 * The host platform as one plugin sees it (IPlatform); it travels to plugin pages in their
 * arguments, so only the plugin id is kept in the object.
 * <p>
 * getAPPContext() gives the plugin's context: for a plugin with its own classes, the app context
 * with the plugin's DictClassLoader; for web and hotfix plugins, whose classes are merged into the
 * app's class loader, the app context itself. The contexts are kept per plugin id until
 * removeTask, which install and uninstall call.
 */
public class PluginContext implements IPlatform, Serializable {

    public static final long serialVersionUID = 1L;

    public static final ConcurrentHashMap<String, Context> TASKS = new ConcurrentHashMap<>();

    public String pluginId;

    public PluginContext() {
        this(null);
    }

    public PluginContext(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Forgets the plugin's context and class loader, so the next getAPPContext builds them from
     * the installed package again.
     */
    public static void removeTask(String pluginId) {
        if (pluginId != null) {
            TASKS.remove(pluginId);
        }
    }

    @Override
    public Context getAPPContext() {
        Context app = APP.getAppContext();
        if (TextUtils.isEmpty(pluginId)) {
            return app;
        }
        if (PluginUtil.isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId)) {
            PluginManager.loadDiffPlugin(pluginId);
            return app;
        }
        Context context = TASKS.get(pluginId);
        if (context != null) {
            return context;
        }
        String apkPath = PluginUtil.getAPKPath(pluginId);
        if (!PluginManager.isInstall(pluginId) || !FILE.isExist(apkPath)) {
            // Not installed: classes of the plugin cannot be found through this context.
            return app;
        }
        PluginContextWrapper wrapper = new PluginContextWrapper(app);
        wrapper.classLoader = new DictClassLoader(pluginId, apkPath,
                PluginUtil.getDexCacheParentDirectPath(pluginId),
                PluginUtil.getLibFileInside(pluginId), app.getClassLoader());
        Context prior = TASKS.putIfAbsent(pluginId, wrapper);
        return prior != null ? prior : wrapper;
    }

    @Override
    public boolean isDebug() {
        return PluginRely.isDebug();
    }

    @Override
    public String getPlugDir() {
        return PluginUtil.getPlugDir(pluginId);
    }

    @Override
    public String getPlugDir(String subDir) {
        return PluginUtil.getPlugDir(pluginId) + (subDir == null ? "" : subDir);
    }

    @Override
    public String getPlugLibsDir(String sub) {
        String dir = PluginUtil.getLibFileInside(pluginId);
        return TextUtils.isEmpty(sub) ? dir : dir + File.separator + sub;
    }

    @Override
    public void showToast(String txt) {
        PluginRely.showToast(txt);
    }

    @Override
    public void sendMessage(int what, String obj) {
        PluginRely.sendMessage(what, obj);
    }

    @Override
    public int getDisplayWidth() {
        return PluginRely.getDisplayWidth();
    }

    @Override
    public int getDisplayHeight() {
        return PluginRely.getDisplayHeight();
    }

    @Override
    public String getLocalBookSortInfosByFuzzyKey(String key) {
        return PluginRely.getLocalBookSortInfosByFuzzyKey(key);
    }

    @Override
    public LocalSearchBookInfo[] searchLocalBook(String key) {
        return PluginRely.searchLocalBook(key);
    }

    @Override
    public void openLocalBook(LocalSearchBookInfo book, ClearInvalidBookListener listener) {
        PluginRely.openLocalBook(book, listener);
    }

    /**
     * The cover file of the shelf book, or null while it has none on disk.
     */
    @Override
    public Drawable getLocalBookCover(LocalSearchBookInfo book) {
        if (book == null || TextUtils.isEmpty(book.mCoverPath) || !FILE.isExist(book.mCoverPath)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(book.mCoverPath);
        return bitmap == null ? null : new BitmapDrawable(APP.getResources(), bitmap);
    }

    @Override
    public Drawable getCoverDrawable(Context context, int bookId, String hashTag, String path, String defaultImageFlag) {
        return PluginRely.getCoverDrawable(context, bookId, hashTag, path, defaultImageFlag);
    }

    @Override
    public Drawable getCoverDrawable(Context context, int p_defaultImage, String p_hashTag, String p_sdcardPath,
                                     String p_imaageFlag, Drawable defaultDrawable, View view) {
        return PluginRely.getCoverDrawable(context, p_defaultImage, p_hashTag, p_sdcardPath, p_imaageFlag, defaultDrawable, view);
    }

    @Override
    public LocalSearchBookInfo getLocalBook(int fileId, String fileName) {
        return PluginRely.getLocalBook(fileId, fileName);
    }

    @Override
    public boolean installPackage(String filePath) {
        return PluginRely.installPackage(filePath);
    }

    @Override
    public int getAppVersion() {
        return PluginRely.getAppVersion();
    }

    @Override
    public String getHostVersion() {
        return PluginRely.getHostVersion();
    }

    @Override
    public boolean isPackageInstalled(String packageName) {
        return PluginRely.isPackageInstalled(packageName);
    }

    @Override
    public void event(String key) {
        BEvent.event(key);
    }

    @Override
    public void event(String pEventID, HashMap<String, String> pAttributes) {
        BEvent.event(pEventID, pAttributes);
    }

    @Override
    public void event(String pEventID, HashMap<String, String> pAttributes, boolean isdelete) {
        BEvent.event(pEventID, pAttributes, isdelete);
    }

    @Override
    public void event(String pEventID, int INeedCount) {
        BEvent.event(pEventID, INeedCount);
    }

    @Override
    public void event(String pEventID, String label) {
        BEvent.event(pEventID, label);
    }

    @Override
    public void startCaptureActivity(Activity activity) {
        PluginRely.startCaptureActivity(activity);
    }

    @Override
    public void startCaptureActivity(Fragment fragment) {
        PluginRely.startCaptureActivity(fragment);
    }

    @Override
    public void downloadEbk3(int bookID, String bookName, int Size, String coverUrl, boolean isFree, HashMap<String, Object> extras) {
        PluginRely.downloadEbk3(bookID, bookName, Size, coverUrl, isFree, extras);
    }

    @Override
    public String appendURLParam(String p_url) {
        return PluginRely.appendURLParam(p_url);
    }

    @Override
    public void login(Fragment fragment, int code) {
        PluginRely.login(fragment, code);
    }

    @Override
    public boolean isLoginSuccess() {
        return Boolean.TRUE.equals(PluginRely.isLoginSuccess());
    }

    @Override
    public void openWebView2UrlInNewWeb(String url, int screenType, String title) {
        PluginRely.openWebView2UrlInNewWeb(url, screenType, title);
    }

    @Override
    public void openWebView2Url(String url, int screenType, String title) {
        PluginRely.openWebView2Url(url, screenType, title);
    }

    @Override
    public void setBookDownloadStatusChangedListener(JsonResultCallback jsonCallback) {
        PluginRely.setBookDownloadStatusChangedListener(jsonCallback);
    }

    @Override
    public void invokeJavascriptActionDoCommend(String command) {
        PluginRely.invokeJavascriptActionDoCommend(command);
    }
}
