package plugin.download;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadInfo2;
import app.plugin.dict.PluginInstallManager;
import app.plugin.dict.PluginManager2;
import download.list.DownloadTask;

/**
 * Download and install state of one plugin (plugin_dict2, plugin_tts) for a download row: the
 * plugin state, and for its download task a status with a progress and a button label.
 * <p>
 * Statuses, as UIDownloadStatuTextView numbers them: 0 not downloaded, 1 downloading, 2 paused,
 * 5 downloaded or installing, 6 installed and newest, 7 an update can be downloaded.
 */
public class PluginDownloadStatus {

    public interface StatusListener {
        void onStatusChanged(DownloadTask task, String progressLabel, String statusLabel, int status);
    }

    public final String pluginId;
    public StatusListener listener;

    public PluginDownloadStatus(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * 1 not installed, 2 installed while a newer version is out, 3 installed and newest.
     */
    public int getPluginState() {
        AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
        if (plugin == null || !plugin.isInstall(AbsPlugin.NO_CHECK_VERSION, false)) {
            return 1;
        }
        return plugin.hasUpdate(PluginUtil.getPluginNewestVersion(pluginId)) ? 2 : 3;
    }

    /**
     * The row's button: installs a finished download, else starts or pauses the download of the
     * newest version. Installed-and-newest and installing plugins are left alone.
     */
    public void refreshStatus() {
        AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
        if (plugin == null) {
            return;
        }
        PluginManager2 manager = PluginManager2.getInstance();
        if (getPluginState() == 3 || PluginInstallManager.getInstance().isInstalling(plugin)) {
            notifyStatus(manager.getPluginProperty(pluginId));
            return;
        }
        manager.ensureDownloaded(pluginId);
        DownloadTask task = manager.getPluginProperty(pluginId);
        if (task == null) {
            return;
        }
        if (task.progress.status == 4 && FILE.isExist(task.getSavePath())) {
            PluginInstallManager.getInstance().install(plugin, task);
        } else {
            FileDownloadManager.getInstance().changeStatus(task.getSavePath());
        }
        notifyStatus(task);
    }

    public int getStatus(DownloadTask task) {
        AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
        if (plugin != null && PluginInstallManager.getInstance().isInstalling(plugin)) {
            return 5;
        }
        int state = getPluginState();
        if (state == 3) {
            return 6;
        }
        int downloadStatus = task == null ? 0 : task.progress.status;
        if (downloadStatus == 1 || downloadStatus == 2) {
            return downloadStatus;
        }
        if (downloadStatus == 4 && FILE.isExist(task.getSavePath())) {
            return 5;
        }
        return state == 2 ? 7 : 0;
    }

    /**
     * Tells the listener the status of the task; tasks of other files are ignored.
     */
    public void notifyStatus(DownloadTask task) {
        if (listener == null) {
            return;
        }
        if (task != null && !PluginManager2.getDownloadPath(pluginId).equals(task.getSavePath())) {
            return;
        }
        int status = getStatus(task);
        String progressLabel;
        if ((status == 1 || status == 2) && task != null) {
            progressLabel = (int) (DownloadInfo2.calcRatio(task.progress.totalSize, task.progress.downloadedSize) * 100) + "%";
        } else {
            progressLabel = PluginManager2.getInstance().getPluginSize(pluginId);
        }
        listener.onStatusChanged(task, progressLabel, getStatusLabel(status), status);
    }

    public static String getStatusLabel(int status) {
        switch (status) {
            case 1:
                return APP.getString(R.string.skin_list_pause);
            case 2:
                return APP.getString(R.string.skin_list_resume);
            case 5:
                return APP.getString(R.string.plugin_install);
            case 6:
                return APP.getString(R.string.plugin_installed);
            case 7:
                return APP.getString(R.string.plugin_Update);
            default:
                return APP.getString(R.string.plugin_down);
        }
    }
}
