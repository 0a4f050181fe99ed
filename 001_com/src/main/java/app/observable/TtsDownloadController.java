/*
 * Tracks the TTS plugin's download and install state through one shared TTSDownloadBean.
 * obtainDownloadBean and checkDownloadState get the task from the file download manager or the
 * plugin registry, move a zip saved under an older file name, re-queue or start downloads, and
 * write a percentage and a status code into the bean. Status 4, which the code's own comments call
 * downloaded, and status 5 are refined by resolveDownloadStatus, depending on whether the plugin
 * has an update, is installed, or only has its zip on disk.
 */
package app.observable;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Tts.bean.TTSDownloadBean;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadInfo2;
import app.plugin.dict.PluginInstallManager;
import app.plugin.dict.PluginManager2;
import download.list.DownloadTask;

import java.io.File;

public class TtsDownloadController {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    public volatile static TtsDownloadController instance;
    public TTSDownloadBean downloadBean;

    public static TtsDownloadController getInstance() {
        if (instance == null) {
            synchronized (TtsDownloadController.class) {
                if (instance == null) {
                    instance = new TtsDownloadController();
                }
            }
        }
        return instance;
    }

    public TTSDownloadBean obtainDownloadBean(DownloadTask info) {
        if (info != null) {
            // This is a String.contains test, so any id that is a substring of "plugin_tts"
            // passes: "tts" passes, "plugin_dict" returns null. A null task skips the check and
            // goes to the legacy lookup.
            if (!"plugin_tts".contains(info.pluginId)) {
                return null;
            }
        }

        // Created once and reused, so every caller receives the same bean.
        if (downloadBean == null) {
            downloadBean = new TTSDownloadBean();
        }
        // 设置下载状态
        updateDownloadStatus(info);

        return downloadBean;
    }

    private void updateDownloadStatus(DownloadTask info) {
        // 首先获取下载任务（会有老版本未升级的情况）
        if (info == null) {
            // 老版本的升级(将旧的文件名改为新版本保存文件名)
            if (!FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_tts"))
                    && FILE.isExist(PluginUtil.getOldVersionZipPath("plugin_tts"))) {
                // Moves the zip from its old-version path to the current one, so the checks below
                // find it.
                FILE.rename(PluginUtil.getOldVersionZipPath("plugin_tts"),
                        FileDownloadConfig.getDownloadFullPath("plugin_tts"));
            }

            // With no task, one is rebuilt from the plugin registry only when the plugin is
            // installed or its zip exists; otherwise the bean's fields are left unchanged.
            if (PluginFactory.createPlugin("plugin_tts").isInstall(0, false)
                    || FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_tts"))) {
                info = PluginManager2.getInstance().getPluginProperty("plugin_tts");
                if (info != null) {
                    // Marked as downloaded before it is registered with the download manager.
                    info.progress.status = 4;
                    FileDownloadManager.getInstance().add(info, 4);
                }
            }
        }

        if (info != null) {
            int state = info.progress.status;
            if (downloadBean != null) {
                DownloadInfo2 progress = info.progress;
                float progressVal = DownloadInfo2.calcRatio(progress.totalSize,
                        progress.downloadedSize);
                // The percentage is rounded up: a ratio of 0.423 gives "43".
                downloadBean.setProgress(String.valueOf((int) Math.ceil(progressVal * 100)));
            }

            // Only statuses 4 and 5 are recomputed; any other status is copied to the bean as it
            // is.
            if (state == 4
                    || state == 5) {
                state = resolveDownloadStatus(info);
            }
            if (downloadBean != null) {
                downloadBean.setStatus(state);
            }
        }
    }

    private int resolveDownloadStatus(DownloadTask info) {
        int status = 0;

        // Returns 0 when there is no task or the task is not fully downloaded.
        if (info == null || !info.isDownloaded()) {
            return status;
        }
        AbsPlugin plugin = PluginFactory.createPlugin(info.pluginId);
        if (plugin != null) {
            // When an update is available, a new download is queued and the result is 5 if an
            // install is running, otherwise 7.
            if (plugin.hasUpdate(info.version)) {
                queueDownload(info);
                status = PluginInstallManager.getInstance().isInstalling(plugin) ? 5 : 7;
            } else if (plugin.isInstall(0, false)) {
                status = 6;
                queueDownload(info);
            } else {
                String fullPath = FileDownloadConfig.getDownloadFullPath(info.pluginId);
                // A zip on disk for a plugin that is not installed starts the install and reports
                // 5.
                if (FILE.isExist(fullPath)) {
                    PluginInstallManager.getInstance().install(plugin, info);
                    status = 5;
                } else {
                    // With neither an install nor a zip, progress is reset and the status is
                    // recomputed through updateDownloadStatus; this method itself still returns 0.
                    info.progress.reset();
                    updateDownloadStatus(info);
                }
            }
        }

        return status;
    }

    private void queueDownload(DownloadTask plugin) {
        // Tasks already at status 4 are skipped, so repeated calls never add the same task again.
        if (plugin != null && plugin.progress.status != 4) {
            plugin.progress.status = 4;
            FileDownloadManager.getInstance().add(plugin);
        }
    }

    public void resumeDownload() {
        if (downloadBean == null) {
            return;
        }

        // Only status 1 triggers changeStatus on the plugin's download path; every other state is
        // left alone.
        if (downloadBean.getStatus() == 1) {
            FileDownloadManager.getInstance().changeStatus(
                    PluginManager2.getDownloadPath("plugin_tts"));
        }
    }

    public void checkDownloadState() {
        String fullPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");

        DownloadTask task = FileDownloadManager.getInstance().getProperty(fullPath);
        if (task == null) {//如果队列中没有任务且已经存在压缩包、则重新添加
            try {
                // 老版本的升级(将旧的文件名改为新版本保存文件名)
                String fileNameSimple = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
                if (!FILE.isExist(fullPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(fileNameSimple))) {
                    FILE.rename(PluginUtil.getOldVersionZipPath(fileNameSimple), fullPath);
                }
            } catch (IndexOutOfBoundsException e) {
                LOG.e(e);
            }
            // An existing zip is registered as downloaded and the bean is refreshed; otherwise a
            // fresh download starts from the registry's save path.
            if (FILE.isExist(fullPath)) {
                // 老版本直接将下载队列中该插件状态设置为 已下载
                DownloadTask info = PluginManager2.getInstance().getPluginProperty("plugin_tts");
                if (info != null) {
                    info.progress.status = 4;
                    FileDownloadManager.getInstance().add(info, 4);
                    updateDownloadStatus(info);
                }
            } else {
                DownloadTask downloadTask = PluginManager2.getInstance().getPluginProperty("plugin_tts");
                if (downloadTask != null) {
                    FileDownloadManager.getInstance().start(downloadTask.getSavePath());
                }
            }
        } else {
            // 获取插件信息
            AbsPlugin plugin = PluginFactory.createPlugin(task.pluginId);
            // Restarts the download when the status is 0 or 2, or when it is 4 but a newer plugin
            // version exists.
            if (task.progress.status == 0 || task.progress.status == 2 ||
                    (task.progress.status == 4 && plugin != null &&
                            plugin.hasUpdate(PluginUtil.getPluginNewestVersion(task.pluginId)))) {
                // 需要重新下载
                if (task.progress.status != 2) {
                    // Status 2 skips the cancel; in the other restart cases the queued task is
                    // cancelled first, with true passed as the flag.
                    FileDownloadManager.getInstance().cancel(fullPath, true);
                }
                DownloadTask downInfo = PluginManager2.getInstance().getPluginProperty("plugin_tts");
                if (downInfo != null) {
                    FileDownloadManager.getInstance().start(downInfo.getSavePath());
                }
            } else if (task.progress.status == 4){
                // 已经下载完成，更新状态
                updateDownloadStatus(task);
            }
        }
    }
}
