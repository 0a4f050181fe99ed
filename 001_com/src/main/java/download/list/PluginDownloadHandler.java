/*
 * Handles download state changes by installing or applying the finished file and notifying the
 * rest of the app. onStateChanged first checks for a completed status: it broadcasts completion
 * and reports the download callback. It discards a file whose size on disk differs from the
 * expected total, and for some task types it installs or patches the file and returns early.
 * Otherwise it installs skins or fonts on STATE_FINISHED, or posts a failure message and toast on
 * STATE_FAILED. Finally it notifies the current handler, a local broadcast, the JS action handler
 * and a status broadcast. Each install helper first requires progress status 4.
 */
package download.list;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ServiceDownloadNC;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Font.FontException;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;

import app.download3.PluginAutoDownloader;
import app.charge.JsActionHandler;
import app.reader.util.FontManager;
import font.FontNameCodec;
import hotfix.HotfixManager;
import app.plugin.dict.PluginInstallManager;
import app.util.PackageUtils;
import app.util.StringUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginDownloadHandler implements DownloadListener {
    public ExecutorService executor;
    public final LinkedHashMap<String, Integer> pluginMap = null;

    public PluginDownloadHandler() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds an explicit intent for ServiceDownloadNC with a fixed action; starting it is left to
     * the caller.
     */
    public static final Intent createServiceIntent(Context c) {
        Intent intent = new Intent();
        intent.setClass(c, ServiceDownloadNC.class);
        intent.setAction("com.torbedor.iReader.Download.NTC");
        return intent;
    }

    /**
     * Does nothing unless status is 4 and PluginFactory returns a plugin for the id; the install
     * itself is done by PluginInstallManager.
     */
    private void installPlugin(DownloadTask task) {
        if (task.progress.status != 4) {
            return;
        }
        AbsPlugin plugin = PluginFactory.createPlugin(task.pluginId);
        if (plugin != null) {
            PluginInstallManager.getInstance().install(plugin, task);
        }
    }

    /**
     * A TYPE_PLUGIN_DONE task registers as font type 1 and any other as 0, so TYPE_FREE (10) gives
     * 0. The font name is read from the file by FontNameCodec, and a name FontManager already
     * holds is skipped, so no font is added twice. A FontException is printed and the font stays
     * uninstalled.
     */
    private void installFont(DownloadTask task) {
        if (task == null || task.progress.status != 4) {
            return;
        }
        int type = 0;
        if (task.type == DownloadTask.TYPE_PLUGIN_DONE) {
            type = 1;
        }
        FontNameCodec codec = new FontNameCodec();
        try {
            String fontName = codec.getFontName(task.progress.filePath);
            if (!FontManager.getInstance().hasFont(fontName)) {
                TypefaceManager.getInstance().addNewFont(task.progress.filePath);
                FontManager.getInstance().putFontOfType(fontName, task.progress.filePath, type);
            }
        } catch (FontException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the downloaded file to zy.skin in a directory derived from the task name; the
     * directory is created first so the rename has a target. If the rename fails, progress is
     * reset and the task is queued again, so the file is downloaded anew.
     */
    private void installSkin(DownloadTask task) {
        if (task.progress.status != 4) {
            return;
        }
        if (task == null || !FILE.isExist(task.getSavePath())) {
            return;
        }
        String dstPath = FileDownloadConfig.getSkinUnzipDstPath(task.name);
        dstPath = dstPath + File.separator;
        FILE.createDir(dstPath);
        dstPath = dstPath + "zy.skin";
        if (FILE.rename(task.getSavePath(), dstPath)) {
            APP.showToast(APP.getString(R.string.download_text_success));
        } else {
            task.progress.reset();
            FileDownloadManager.getInstance().add(task);
            APP.showToast(R.string.plugin_extract_fail);
        }
    }

    private void sendDownloadBroadcast(DownloadTask task, int state) {
        if (APP.getAppContext() == null) {
            return;
        }
        // Only non-silent TYPE_PLUGIN_CANCEL tasks broadcast. Status 1 sends the add action and
        // any other status sends the cancel action, with the file path as extra.
        if (task == null || task.type != DownloadTask.TYPE_PLUGIN_CANCEL || task.silent) {
            return;
        }
        String action;
        if (task.progress.status == 1) {
            action = "com.torbedor.iReader.download.add";
        } else {
            action = "com.torbedor.iReader.download.cancel";
        }
        Intent intent = new Intent(action);
        intent.putExtra("filePath", task.progress.filePath);
        LocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the task with what 99999 to the handler APP currently exposes; nothing is sent when
     * there is none.
     */
    public static final void sendHandlerMessage(DownloadTask task) {
        Handler currHandler = APP.getCurrHandler();
        if (currHandler == null) {
            return;
        }
        Message message = currHandler.obtainMessage();
        message.what = 99999;
        message.obj = task;
        currHandler.sendMessage(message);
    }

    @Override
    public void onStateChanged(DownloadTask task, int state) {
        if (task == null) {
            return;
        }
        Context context;
        Intent intent;
        boolean success;
        // This branch depends on progress.status, not on the state argument, so it runs whenever
        // the record reads 4.
        if (task.progress.status == 4) {
            intent = new Intent("action_plugin_download");
            intent.putExtra("pluginId", task.pluginId);
            intent.putExtra("pluginVersion", task.version);
            if (task.progress != null) {
                // Progress is reported as 1.0 here because the file is complete.
                intent.putExtra("downloadProgress", 1.0d);
                intent.putExtra("downloadSize", task.progress.status);
                intent.putExtra("totalSize", task.progress.totalSize);
                intent.putExtra("status", 4);
            }
            ActionManager.sendBroadcast(intent);
            context = APP.getAppContext();
            // Without extra these are empty strings, so no callback is reported.
            String callbackUrl = task.extra == null ? "" : task.extra.get(DownloadExtra.KEY_CALLBACK_URL);
            String appId = task.extra == null ? "" : task.extra.get(DownloadExtra.KEY_APP_ID);
            String pkgName = task.extra == null ? "" : task.extra.getPackageName();
            if (!StringUtil.isNullOrEmpty(callbackUrl)) {
                DownloadExtra.reportCallback(callbackUrl, appId, pkgName, "download");
            }
            // a file whose size differs from the expected one is discarded
            if (FILE.getSize(task.getSavePath()) != task.progress.totalSize) {
                // Reset prepares the record for a fresh download, and the early return skips the
                // install and every notification below.
                task.progress.reset();
                if (!task.silent) {
                    APP.showToast(R.string.file_download_size_error);
                }
                return;
            }
            // For this type, the flag read by isIreader selects an in-app update, a diff one when
            // isDiffUpdate is set. Other packages open the APK installer only if IsInstall is "1"
            // and the task isn't silent. This branch then continues to the notifications below.
            if (task.type == DownloadTask.TYPE_PLUGIN_CANCEL) {
                if (task.extra != null) {
                    LOG.I("LOG", "----ext.mFinshInstall:" + task.extra.isIreader());
                    if (task.extra.isIreader()) {
                        if (!TextUtils.isEmpty(task.extra.get("isDiffUpdate"))) {
                            HotfixManager.applyDiffUpdate(context);
                        } else {
                            HotfixManager.applyUpdate(context);
                        }
                    } else if (task.extra.isInstalled() && !task.silent) {
                        PackageUtils.installApk(context, task.progress.filePath);
                    }
                }
            } else if (task.type == DownloadTask.TYPE_PLUGIN_INSTALL) {
                // After installing, the task name is logged as a down_plugin_done event, and the
                // return skips the later notifications.
                installPlugin(task);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pluginID", task.name);
                BEvent.event("down_plugin_done", map);
                return;
            } else if (task.type == 8) {
                // A full install is used unless a diff is flagged and both the downloaded patch
                // and the installed APK exist.
                if (TextUtils.isEmpty(task.extra.get("isDiffUpdate"))
                        || !FILE.isExist(task.getSavePath())
                        || !FILE.isExist(PluginUtil.getAPKPath(task.pluginId))) {
                    installPlugin(task);
                    return;
                }
                // build the new plugin from the installed APK and the downloaded patch
                PatchUtil.patch(PluginUtil.getAPKPath(task.pluginId), PluginUtil.getZipPath(task.pluginId), task.getSavePath());
                // The patch file is removed whether or not patching produced a zip.
                FILE.deleteFileSafe(new File(task.getSavePath()));
                // A missing zip means patching gave nothing, so the diff is fetched again.
                if (!FILE.isExist(PluginUtil.getZipPath(task.pluginId))) {
                    PluginAutoDownloader.redownloadDiff(task);
                } else {
                    PackageInfo archiveInfo = IreaderApplication.getInstance().getPackageManager()
                            .getPackageArchiveInfo(PluginUtil.getZipPath(task.pluginId), 128);
                    // A zip the package manager can't parse as a package is deleted and downloaded
                    // again instead of installed.
                    if (archiveInfo != null && archiveInfo.applicationInfo != null) {
                        installPlugin(task);
                    } else {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(task.pluginId)));
                        PluginAutoDownloader.redownloadDiff(task);
                    }
                }
                return;
            }
        }
        // success stays true for every state except STATE_FAILED.
        success = true;
        if (state == DownloadListener.STATE_FINISHED) {
            // Only skin and font types install here; plugin types were handled in the completion
            // branch above.
            switch (task.type) {
                case DownloadTask.TYPE_PLUGIN: /* 2 */
                    installSkin(task);
                    break;
                case DownloadTask.TYPE_PLUGIN_DONE: /* 7 */
                case DownloadTask.TYPE_FREE: /* 10 */
                    installFont(task);
                    break;
            }
        } else if (state == DownloadListener.STATE_FAILED) {
            success = false;
            // The failure message with what 910036 carries the task to APP's handler.
            Message msg = Message.obtain();
            msg.what = 910036;
            msg.obj = task;
            APP.sendMessage(msg);
            if (!task.silent) {
                String toastMessage;
                if (StringUtil.isNullOrEmpty(task.name)) {
                    toastMessage = APP.getString(R.string.download_net_error_tips);
                } else {
                    toastMessage = task.name + APP.getString(R.string.download_fail);
                }
                // Font types never get a failure toast, even when not silent.
                if (task.type != DownloadTask.TYPE_FREE && task.type != DownloadTask.TYPE_PLUGIN_DONE) {
                    APP.showToast(toastMessage);
                }
            }
        }
        // These notifications run for every state that reaches this point, including downloading
        // and cancelled.
        sendHandlerMessage(task);
        sendDownloadBroadcast(task, state);
        JsActionHandler.handlePluginEvent(task, state);
        intent = new Intent("action_plugin_download");
        intent.putExtra("actionSuccess", success);
        intent.putExtra("pluginId", task.pluginId);
        intent.putExtra("pluginVersion", task.version);
        if (task.progress != null) {
            // Here downloadProgress is the record's own progress rather than the 1.0 sent on
            // completion.
            intent.putExtra("downloadProgress", task.progress.progress);
            intent.putExtra("downloadSize", task.progress.status);
            intent.putExtra("totalSize", task.progress.totalSize);
            intent.putExtra("status", task.progress.status);
        }
        ActionManager.sendBroadcast(intent);
    }
}
