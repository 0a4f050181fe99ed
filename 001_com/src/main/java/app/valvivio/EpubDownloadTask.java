/*
 * Runs a whole-file download for a book as a ValviVioTask. The constructor validates its
 * arguments, appends URL parameters and creates the book and resource directories. execute reuses
 * a DownloadTask that the shared download manager already holds for filePath, or builds a new one.
 * It then attaches a listener that maps finish to succeed and cancel or error to failWith, and
 * pause to failWith only when the matching step-4 task is paused. Depending on whether the manager
 * tracks the path, the item is started, set waiting or handed to the manager; pause, resume and
 * cancel forward to the item.
 */
package app.valvivio;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadInfo2;
import app.download.DownloadTask;

import account.AccountTaskBase;

import app.util.StringUtil;

import read.file.ValviVioDownloadManager;
import read.file.ValviVioUtils;

public final class EpubDownloadTask extends ValviVioTask {

    /**
     * switchCdn and fileType are only applied when a new DownloadTask is built.
     */
    private boolean switchCdn;
    private String fileType;

    private int bookId;
    private String downloadUrl;
    private String filePath;

    private DownloadTask downloadItem;
    private DownloadTask.DownloadListener downloadListener;
    private ValviVioDownloadManager downloadQueue;

    public EpubDownloadTask(int bookId, String downloadUrl, String filePath) {
        this(bookId, downloadUrl, filePath, false, null);
    }

    public EpubDownloadTask(int bookId, String downloadUrl, String filePath, boolean switchCdn, String fileType) {
        // A non-positive bookId or an empty URL or path throws RuntimeException.
        if(bookId <= 0 || StringUtil.isEmpty(downloadUrl) || StringUtil.isEmpty(filePath)) {
            throw new RuntimeException("bookId or downloadUrl or filePathName can not be null");
        }

        AccountTaskBase.onLoginSucceeded();

        this.switchCdn = switchCdn;
        this.fileType = fileType;
        this.bookId = bookId;
        this.downloadUrl = URL.appendURLParam(downloadUrl);
        this.filePath = filePath;
        this.downloadQueue = ConfigManager.getInstance().getDownloadManager();

        String bookDir = PATH.getValviVioBookDir(this.bookId);
        String bookResDir = PATH.getValviVioBookResDir(this.bookId);

        FILE.createDir(bookDir);
        FILE.createDir(bookResDir);
    }

    @Override
    public void cancel() {
        super.cancel();
        if(downloadItem != null) {
            downloadItem.cancel();
        }
    }

    @Override
    public void execute() {
        super.execute();
        // Any previous item is cancelled before the lookup, which may return the same item again.
        if(downloadItem != null) {
            downloadItem.cancel();
        }

        if(Device.getNetType() == -1) {
            failWith("HTTP.NET_TYPE_INVALID");
            return;
        }

        // Lookup order is getTask, then getTask2, then a new task; a found item without download
        // info is initialised, and one with an empty URL gets this URL.
        downloadItem = downloadQueue.getTask(filePath);
        if(downloadItem == null) {
            downloadItem = downloadQueue.getTask2(filePath);
            if(downloadItem == null) {
                downloadItem = new DownloadTask();
                downloadItem.init(downloadUrl, filePath, 0, true, false);
                downloadItem.enableSwitchCdn(switchCdn);
                downloadItem.setFileType(fileType);
            }
        } else {
            if(downloadItem.mDownloadInfo == null) {
                downloadItem.init(downloadUrl, filePath, 0, true, false);
            } else if(TextUtils.isEmpty(downloadItem.mDownloadInfo.url)) {
                downloadItem.setURL(downloadUrl);
            }
        }

        downloadListener = new DownloadTask.DownloadListener() {

            @Override
            public void onProgress(DownloadInfo2 info) {
                // Each progress update is posted as message 121 with the DownloadInfo2 stored
                // under "downloadInfo".
                Message msg = new Message();
                msg.what = 121;
                Bundle b = new Bundle();
                b.putSerializable("downloadInfo", info);
                msg.setData(b);
                APP.sendMessage(msg);
            }

            @Override
            public void onCancel() {
                // Terminal callbacks remove the entry through removeTask2 and detach this
                // listener, so a later execute does not receive stale events.
                downloadQueue.removeTask2(filePath);

                downloadItem.removeDownloadListener(downloadListener);
                failWith("DownloadListener.onCancel");

                LOG.E("VALVIVIO", "ValviVioDownloadManager onCancel ::" + filePath);
            }

            @Override
            public void onPause() {

                // A pause fails this task only if the manager still holds the path and the step-4
                // task id for this book is paused; otherwise it is just logged.
                if(downloadQueue.containsTask(filePath)) {
                    if(ConfigManager.getInstance().isTaskPaused(ValviVioUtils.getTaskIdStep4(String.valueOf(bookId)))) {
                        failWith("DownloadListener.onPause");
                    }
                }

                LOG.E("VALVIVIO", "ValviVioDownloadManager onPause ::" + filePath);
            }

            @Override
            public void onFinish() {

                downloadQueue.removeTask2(filePath);

                downloadItem.removeDownloadListener(downloadListener);
                succeed();

                LOG.D("VALVIVIO", "ValviVioDownloadManager onFinish ::" + filePath);
            }

            @Override
            public void onError(String errMsg) {

                downloadQueue.removeTask2(filePath);

                downloadItem.removeDownloadListener(downloadListener);
                failWith("DownloadListener.onError," + errMsg);

                LOG.E("VALVIVIO", "ValviVioDownloadManager onError ::" + filePath);
            }
        };

        downloadItem.addDownloadListener(downloadListener);
        // A tracked item waits when the running count is at the maximum, unless it is itself the
        // running task; otherwise it starts. An untracked item is handed to startTask.
        if(downloadQueue.containsTask(filePath)) {
            if(downloadQueue.getRunningCount() >= downloadQueue.getMaxConcurrent()) {
                DownloadTask task = downloadQueue.getRunningTask();
                if(task != downloadItem) {
                    downloadItem.waiting();
                }
            } else {
                downloadItem.start();
            }
        } else {
            downloadQueue.startTask(filePath, downloadItem);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if(downloadItem != null) {
            downloadItem.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if(downloadItem != null) {
            // Resume calls reStart on the existing item and does not repeat the lookup.
            downloadItem.reStart();
        }
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    @Override
    public String getTaskKey() {
        // The key includes the path and URL, so different files of one book get distinct keys.
        return "DownloadTask_" + bookId + "_" + filePath + "_" + downloadUrl;
    }
}
