package mainbinder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.Map;

import app.charge.DownloadTaskParser;
import app.download3.PluginAutoDownloader;
import app.page.PageRouter;
import app.util.PackageUtils;
import download.list.DownloadExtra;
import download.list.DownloadTask;

/**
 * The host app's side of the "main" module (MainModule.getBinder()): what the modules may ask of
 * the app. APK downloads are the type 6 tasks of FileDownloadManager, found by their URL.
 */
public class MainBinder implements IMainBinder {

    @Override
    public void bEvent(boolean useEventId, Map map, boolean scp) {
        // With an event id the map describes a click, otherwise an exposure.
        if (useEventId) {
            BEvent.clickEvent(map, scp, null);
        } else {
            BEvent.showEvent(map, scp, null);
        }
    }

    @Override
    public void bEvent1(String eid, Object val) {
        BEvent.event(eid, val == null ? "" : String.valueOf(val));
    }

    @Override
    public void bEventExt(boolean zero, EventMapData val) {
        if (zero) {
            PluginRely.showEvent(val);
        } else {
            PluginRely.clickEvent(val);
        }
    }

    @Override
    public void event(String evt) {
        BEvent.event(evt);
    }

    private DownloadTask findApkTask(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ArrayList<DownloadTask> tasks = FileDownloadManager.getInstance().getFilePropertys(DownloadTask.TYPE_PLUGIN_CANCEL);
        int count = tasks == null ? 0 : tasks.size();
        for (int i = 0; i < count; i++) {
            DownloadTask task = tasks.get(i);
            if (task != null && url.equals(task.url)) {
                return task;
            }
        }
        return null;
    }

    @Override
    public void changeDownloadStatus(String url) {
        // Pauses a running download and resumes a stopped one.
        DownloadTask task = findApkTask(url);
        if (task != null) {
            FileDownloadManager.getInstance().changeStatus(task.progress.filePath);
        }
    }

    @Override
    public void downloadApk(String downloadUrl, String icon, String name, String headerUrl, String fileName, String cat, boolean silent, boolean clear) {
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(fileName)) {
            return;
        }
        if (clear) {
            DownloadTask old = findApkTask(downloadUrl);
            if (old != null) {
                FileDownloadManager.getInstance().cancel(old.getSavePath(), true);
            }
        }
        DownloadExtra extra = new DownloadExtra();
        extra.fillParams(headerUrl, "", "", 0, false, true, true);
        DownloadTask task = new DownloadTask(DownloadTask.TYPE_PLUGIN_CANCEL, DownloadTaskParser.downloadPath(fileName),
                downloadUrl, icon, fileName, "", 0.0, name, true);
        task.extra = extra;
        task.category = cat;
        task.silent = silent;
        Activity activity = APP.getCurrActivity();
        PluginAutoDownloader.downloadWithPrompt(activity != null ? activity : APP.getAppContext(), task);
    }

    @Override
    public DownloadInfo getDownloadInfo(String downloadUrl) {
        DownloadTask task = findApkTask(downloadUrl);
        if (task == null) {
            return null;
        }
        DownloadInfo info = new DownloadInfo();
        info.downloadUrl = downloadUrl;
        info.filePath = task.progress.filePath;
        info.status = task.progress.status;
        info.progress = task.progress.progress;
        info.totalSize = task.progress.totalSize;
        return info;
    }

    @Override
    public int getDownloadStatus(String url) {
        // 0 when no task downloads this URL.
        DownloadTask task = findApkTask(url);
        return task == null ? 0 : task.progress.status;
    }

    @Override
    public boolean isApkInstalled(String packageName) {
        return PackageUtils.isInstalled(APP.getAppContext(), packageName);
    }

    @Override
    public boolean enableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @Override
    public String getCacheDir() {
        return PATH.getCacheDir();
    }

    @Override
    public String getReadingPendantDir() {
        return PATH.getReadingPendantDir();
    }

    @Override
    public Handler getCurrentHandler() {
        return APP.getCurrHandler();
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    private SharedPreferences prefs(String xml) {
        return APP.getAppContext().getSharedPreferences(xml, Context.MODE_PRIVATE);
    }

    @Override
    public boolean getSpBoolean(String xml, String key, boolean def) {
        return prefs(xml).getBoolean(key, def);
    }

    @Override
    public int getSpInt(String xml, String key, int def) {
        return prefs(xml).getInt(key, def);
    }

    @Override
    public long getSpLong(String xml, String key, long def) {
        return prefs(xml).getLong(key, def);
    }

    @Override
    public String getSpString(String xml, String key, String def) {
        return prefs(xml).getString(key, def);
    }

    @Override
    public void setSpBoolean(String xml, String key, boolean value) {
        prefs(xml).edit().putBoolean(key, value).apply();
    }

    @Override
    public void setSpInt(String xml, String key, int value) {
        prefs(xml).edit().putInt(key, value).apply();
    }

    @Override
    public void setSpLong(String xml, String key, long value) {
        prefs(xml).edit().putLong(key, value).apply();
    }

    @Override
    public void setSpString(String xml, String key, String value) {
        prefs(xml).edit().putString(key, value).apply();
    }

    @Override
    public boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    @Override
    public boolean isWelcomeStop() {
        return WelcomeActivity.isPaused;
    }

    @Override
    public void showDialog(String title, String msg, IDefaultFooterListener listener, Object cookie) {
        APP.showDialog(title, msg, listener, cookie);
    }

    @Override
    public void showToast(String msg) {
        APP.showToast(msg);
    }

    @Override
    public boolean startActivityOrFragment(Activity activity, String clz, Bundle bundle) {
        return PageRouter.openUrl(activity, PageRouter.buildClassUrl(clz), bundle);
    }
}
