/*
 * Runs plugin install and uninstall on background threads and reports the outcome to the UI and to
 * other components. A per-plugin key in pendingTasks is set before the thread starts and removed
 * in its finally block. While that key exists, a second request of the same kind for the same
 * plugin returns at once; install and uninstall use different keys. Every access to pendingTasks
 * happens under the class monitor, which getInstance also uses to create the singleton. Results go
 * to PluginDownloadHandler, to an action_plugin_install broadcast and, for uninstall, to the
 * main-thread progress dialog.
 */
package app.plugin.dict;

import android.content.Intent;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

import download.list.DownloadTask;
import download.list.PluginDownloadHandler;
import event.EventTracker;

public class PluginInstallManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile PluginInstallManager instance;
    /**
     * Keys are pluginId plus "install" or "uninstall". Values are only markers, so presence alone
     * matters.
     */
    public ArrayMap<String, Object> pendingTasks = new ArrayMap<>();

    public static PluginInstallManager getInstance() {
        if (instance == null) {
            synchronized (PluginInstallManager.class) {
                if (instance == null) {
                    instance = new PluginInstallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the task status to 0, or to 7 when the plugin reports an update against the newest
     * known version. It notifies the download handler before broadcasting failure with
     * actionSuccess false. Web plugins get no toast. It is called only from the worker thread, so
     * it runs off the main thread.
     */
    private void onInstallFailed(AbsPlugin plugin, DownloadTask task) {
        task.progress.status = 0;
        if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginId))) {
            task.progress.status = 7;
        }

        if (!PluginUtil.isWebPlugin(task.pluginId)) {
            APP.showToast(task.name + APP.getResources().getString(R.string.install_fail));
        }
        PluginDownloadHandler.sendHandlerMessage(task);
        Intent action = new Intent("action_plugin_install");
        action.putExtra("pluginId", plugin.pluginId);
        action.putExtra("pluginVersion", plugin.getCurrVersion());
        action.putExtra("actionSuccess", false);
        ActionManager.sendBroadcast(action);

        APP.sendMessage(920048, Integer.valueOf(plugin.getType()));
    }

    public void install(final AbsPlugin plugin, final DownloadTask task) {
        if (plugin == null || task == null) {
            return;
        }

        synchronized (PluginInstallManager.class) {
            // The check and the insert happen in one synchronized block, so two callers cannot
            // both pass for the same plugin.
            if (pendingTasks.get(plugin.pluginId + "install") != null) {
                return;
            }
            pendingTasks.put(plugin.pluginId + "install", new Object());
        }
        task.progress.status = 4;
        PluginDownloadHandler.sendHandlerMessage(task);
        new Thread() {
            @Override
            public void run() {
                try {
                    // A missing package fails a normal plugin. For a web plugin, the pending
                    // download at its save path is cancelled instead, and no failure is broadcast.
                    if (!FILE.isExist(PluginUtil.getZipPath(task.pluginId))) {
                        if (!PluginUtil.isWebPlugin(task.pluginId)) {
                            onInstallFailed(plugin, task);
                        } else {
                            FileDownloadManager.getInstance().cancel(task.getSavePath(), true);
                        }
                        return;
                    }

                    // A false return or an exception from plugin.install both end in
                    // onInstallFailed. The return statements inside try still reach the finally
                    // block that clears the pending key.
                    if (!plugin.install()) {
                        onInstallFailed(plugin, task);
                        return;
                    }
                    task.progress.status = 4;
                    // Success toasts are skipped for type 5 plugins, hot-fix plugins and
                    // plugin_tts. The dictionary plugin also records a tracking event.
                    if (plugin.getType() != 5
                            && !PluginUtil.isHotFix(plugin.pluginId)) {
                        if (plugin.pluginId.equals("plugin_dict2")) {
                            EventTracker.trackEvent("", "", "b_zidianxzcg", "字典下载成功");
                        }
                        if (!plugin.pluginId.equals("plugin_tts")) {
                            APP.showToast(task.name + APP.getResources().getString(R.string.install_success)); //install success
                        }
                    }
                    PluginDownloadHandler.sendHandlerMessage(task);
                    Intent action = new Intent("action_plugin_install");
                    action.putExtra("pluginId", plugin.pluginId);
                    action.putExtra("pluginVersion", plugin.getCurrVersion());
                    action.putExtra("actionSuccess", true);
                    ActionManager.sendBroadcast(action);
                } catch (Exception e) {
                    onInstallFailed(plugin, task);
                } finally {
                    // Removed in finally so that a failed or thrown install does not block later
                    // attempts for this plugin.
                    synchronized (PluginInstallManager.class) {
                        pendingTasks.remove(plugin.pluginId + "install");
                    }
                }
            }
        }.start();
    }

    /**
     * Reads under the same lock as install, and reports only installs, not uninstalls.
     */
    public boolean isInstalling(AbsPlugin plugin) {
        synchronized (PluginInstallManager.class) {
            return pendingTasks.get(plugin.pluginId + "install") != null;
        }
    }

    public void uninstall(AbsPlugin plugin, DownloadTask task) {
        uninstallWithProgress(plugin, task, true);
    }

    /**
     * The dialog is posted to the main handler because showing it needs the UI thread. The hide
     * call in finally is posted even when showProgressDialog was false.
     */
    public void uninstallWithProgress(final AbsPlugin plugin, final DownloadTask task, boolean showProgressDialog) {
        if (plugin == null || task == null) {
            return;
        }
        synchronized (PluginInstallManager.class) {
            if (pendingTasks.get(plugin.pluginId + "uninstall") != null) {
                return;
            }
            pendingTasks.put(plugin.pluginId + "uninstall", new Object());
        }

        if (showProgressDialog) {
            IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));
                }
            });
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // On success, any download at the plugin's download path is cancelled; on
                    // failure, a toast is shown. Exceptions are swallowed, so the finally block
                    // always clears the key, hides the dialog and notifies the handler.
                    if (plugin.uninstall()) {
                        String downloadFullPath = FileDownloadConfig.getDownloadFullPath(plugin.pluginId);
                        FileDownloadManager.getInstance().cancel(downloadFullPath, true);
                    } else {
                        APP.showToast(APP.getString(R.string.uninstall_failed));
                    }
                } catch (Exception e) {
                } finally {
                    synchronized (PluginInstallManager.class) {
                        pendingTasks.remove(plugin.pluginId + "uninstall");
                    }
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            APP.hideProgressDialog();
                            PluginDownloadHandler.sendHandlerMessage(task);
                        }
                    });
                }
            }
        }.start();
    }
}
