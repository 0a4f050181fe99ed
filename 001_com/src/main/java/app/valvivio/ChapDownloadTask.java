/*
 * Fetches whatever a book chapter still lacks on disk: a pre-resource archive, the book file, the
 * public resources, the chapter list and the chapter content. A child task is queued for each
 * missing piece, and all of them are started together. A pending counter rises for each queued
 * piece and falls as each child finishes; when it reaches zero the task completes, and any child
 * failure fails the parent. Pause and cancel pass through to the children and then drop them,
 * while resume rebuilds the children from the current file state.
 */
package app.valvivio;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.reader.util.ApiUrlBuilder;

import app.download.DownloadInfo2;

import callback.CallbackTask;
import callback.DownloadCallback;

import java.util.ArrayList;

import app.util.StringUtil;

import drm.path.DrmPaths;

import read.file.ValviVioUtils;

public final class ChapDownloadTask extends ValviVioTask {
    public String bookFilePath;
    public ArrayList<ValviVioTask> childTasks;
    /**
     * Set to true only when a chapter content task is queued. While it stays false, each finished
     * resource sends message 90074 for the chapter.
     */
    public boolean contentDownloading;
    public DownloadInfo downloadInfo;
    /**
     * When true, only the book file check runs; the archive, resources, chapter list and content
     * are never queued.
     */
    public boolean localOnly;
    public boolean notifyOnFinish; // 为true时候，下载完成后发出消息
    /**
     * Raised by the caller before each downloadResource or downloadChapterContent call, so a
     * resource that is skipped must lower it again itself.
     */
    public int pendingCount; // 未处理完的children
    public String preResPath;
    public String resPath;

    public ChapDownloadTask(final DownloadInfo downloadInfo) {
        this(false, downloadInfo);
    }

    /**
     * The book name is normalized before bookFilePath is built, so the path uses the normalized
     * name. resPath starts as the version 0 name and is renamed once the real version is known.
     */
    public ChapDownloadTask(final boolean localOnly, final DownloadInfo downloadInfo) {
        this.localOnly = localOnly;
        this.downloadInfo = downloadInfo;
        this.downloadInfo.bookName = PATH.getRealValvivioBookName(this.downloadInfo.bookName);
        this.bookFilePath = PATH.getValviVioBookDir(this.downloadInfo.bookId) + this.downloadInfo.bookName;
        this.resPath = PATH.getValviVioResPathName(this.downloadInfo.bookId, 0);
        this.preResPath = PATH.getValviVioPreResPathName(this.downloadInfo.bookId);
    }

    /**
     * The caller has already counted this child, so a successful token task only has to call
     * onChildDone.
     */
    private void downloadChapterContent() {
        this.contentDownloading = true;
        CallbackTask task = new DrmTokenTask(this.downloadInfo);
        task.setCallback(new DownloadCallback() {
            @Override
            public void update(CallbackTask task, boolean finish, Object obj) {
                if (finish) {
                    ChapDownloadTask.this.onChildDone();
                } else {
                    ChapDownloadTask.this.failWith(obj);
                }
            }
        });
        if (this.childTasks == null) {
            this.childTasks = new ArrayList<>();
        }
        ((ArrayList) this.childTasks).add(task);
    }

    /**
     * Queues a download only when bookId is positive, downloadUrl is non-empty and the target path
     * is non-empty. Otherwise it logs and undoes the caller's increment; for example, with bookId
     * 0 the counter goes 1 to 0 and nothing is queued. The preResPath target uses the zip form of
     * EpubDownloadTask.
     */
    private void downloadResource(final String url, final String chapPathName) {
        if (this.downloadInfo.bookId > 0 && !StringUtil.isEmpty(this.downloadInfo.downloadUrl) && !StringUtil.isEmpty(chapPathName)) {
            CallbackTask task;
            if (TextUtils.equals(this.preResPath, chapPathName)) {
                task = new EpubDownloadTask(this.downloadInfo.bookId, url, chapPathName, true, "zip");
            } else {
                task = new EpubDownloadTask(this.downloadInfo.bookId, url, chapPathName);
            }
            task.setCallback(new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean finish, Object obj) {
                    if (finish) {
                        // The resource file is saved under the version 0 name; its real version is
                        // read from the file and the file is renamed. For example, resVersion 3
                        // moves it to the version 3 name.
                        if (ChapDownloadTask.this.resPath != null && ChapDownloadTask.this.resPath.equals(chapPathName)) {
                            int resVersion = core.getSerialEpubPubResVersion(ChapDownloadTask.this.resPath);
                            String resPathName = PATH.getValviVioResPathName(ChapDownloadTask.this.downloadInfo.bookId, resVersion);
                            FILE.rename(ChapDownloadTask.this.resPath, resPathName);
                        }
                        if (ChapDownloadTask.this.preResPath != null && ChapDownloadTask.this.preResPath.equals(chapPathName)) {
                            // If extraction fails, the whole task fails and onChildDone is not
                            // reached, so this child never lowers the counter.
                            if (!ValviVioUtils.extractValviVio(ChapDownloadTask.this.downloadInfo.bookId, ChapDownloadTask.this.preResPath, ChapDownloadTask.this.bookFilePath)) {
                                ChapDownloadTask.this.failWith("unZipSuccess=false,preZipResPathName=" + ChapDownloadTask.this.preResPath);
                                return;
                            }
                            // Renames resPath to its versioned name after extraction, the same way
                            // as the plain resource branch above.
                            if (ChapDownloadTask.this.resPath != null) {
                                int resVersion = core.getSerialEpubPubResVersion(ChapDownloadTask.this.resPath);
                                String resPathName = PATH.getValviVioResPathName(ChapDownloadTask.this.downloadInfo.bookId, resVersion);
                                FILE.rename(ChapDownloadTask.this.resPath, resPathName);
                            }
                            // If the download manager holds a task for this book path with status
                            // 4 or -1, that task is removed and the book's database entry is
                            // deleted.
                            if (ChapDownloadTask.this.bookFilePath != null && ConfigManager.getInstance().getDownloadManager().containsTask(ChapDownloadTask.this.bookFilePath)) {
                                DownloadInfo2 tmpDownloadInfo = ConfigManager.getInstance().getDownloadManager().getTask(ChapDownloadTask.this.bookFilePath).mDownloadInfo;
                                if (tmpDownloadInfo != null) {
                                    int status = tmpDownloadInfo.status;
                                    if (status == 4 || status == -1) {
                                        ConfigManager.getInstance().getDownloadManager().removeTask(ChapDownloadTask.this.bookFilePath);
                                        DBAdapter.getInstance().deleteBook(ChapDownloadTask.this.bookFilePath);
                                    }
                                }
                            }
                        }
                        if (!ChapDownloadTask.this.contentDownloading) {
                            APP.sendMessage(90074, Integer.valueOf(ChapDownloadTask.this.downloadInfo.chapterId));
                        }
                        ChapDownloadTask.this.onChildDone();
                    } else {
                        ChapDownloadTask.this.failWith(obj);
                    }
                }
            });

            if (this.childTasks == null) {
                this.childTasks = new ArrayList<>();
            }
            ((ArrayList) this.childTasks).add(task);
        } else {
            LOG.D("ChapDownloadTask", "mBookId:" + this.downloadInfo.bookId + " downloadUrl:" + this.downloadInfo.downloadUrl + " chapPathName:" + chapPathName);
            this.pendingCount--;
        }
    }

    private void clearChildren() {
        if (this.childTasks != null) {
            this.childTasks.clear();
        }
        this.pendingCount = 0;
    }

    /**
     * When the archive is needed (skipBook), the book file, resources and chapter list are not
     * queued, because the archive callback extracts into bookFilePath and renames resPath itself.
     */
    private void enqueueMissingParts() {
        boolean skipBook = false;
        this.contentDownloading = false;
        // The chapter counts as present only when both the epub chapter path and the chapter path
        // exist.
        String epubPathName = DrmPaths.getEpubNextPath(this.downloadInfo.bookId, this.downloadInfo.chapterId);
        String valviVioChapPathName = PATH.getValviVioChapPathName(this.downloadInfo.bookId, this.downloadInfo.chapterId);
        String strChapListPathName_New = PATH.getChapListPathName_New(this.downloadInfo.bookId);
        if (!this.localOnly && ValviVioUtils.needsDownload(this.downloadInfo.bookName, this.downloadInfo.bookId)) {
            this.pendingCount++;
            downloadResource(ApiUrlBuilder.buildEpubZipDownloadUrl(this.downloadInfo.bookId), this.preResPath);
            skipBook = true;
        }
        if (!skipBook && !FILE.isExist(this.bookFilePath)) {
            this.pendingCount++;
            downloadResource(ApiUrlBuilder.buildEpubHeaderUrl(this.downloadInfo.bookId), this.bookFilePath);
        }
        if (!this.localOnly && !ValviVioUtils.hasResFiles(this.downloadInfo.bookId) && !skipBook) {
            this.pendingCount++;
            downloadResource(ApiUrlBuilder.buildEpubPubResUrl(this.downloadInfo.bookId), this.resPath);
        }
        if (!this.localOnly && !skipBook && !ValviVioUtils.hasChapList(this.downloadInfo.bookId)) {
            this.pendingCount++;
            downloadResource(URL.appendURLParam(URL.URL_CHAP_LIST_NEW + "&bid=" + this.downloadInfo.bookId + "&sid=1&vs=" + 0), strChapListPathName_New);
        }
        // Content is queued only when notifyOnFinish is false, because complete() then runs its
        // own token task for the chapter.
        if (!this.notifyOnFinish && !this.localOnly && (!FILE.isExist(epubPathName) || !FILE.isExist(valviVioChapPathName))) {
            this.pendingCount++;
            downloadChapterContent();
        }
    }

    /**
     * Results that arrive while status is 3 are ignored. The counter reaching exactly zero
     * triggers complete() once.
     */
    private void onChildDone() {
        if (this.status == 3) {
            return;
        }
        if (--this.pendingCount == 0) {
            complete();
        }
    }

    @Override
    public ChapDownloadTask clone() throws CloneNotSupportedException {
        return new ChapDownloadTask(this.localOnly, this.downloadInfo);
    }

    public String getFilePath() {
        return this.bookFilePath;
    }

    public void setNotifyOnFinish(boolean notify) {
        this.notifyOnFinish = notify;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (this.childTasks != null) {
            // Each child is cancelled before the list and counter are reset, so later callbacks
            // find an empty child set.
            for (ValviVioTask child : this.childTasks) {
                if (child != null) {
                    LOG.e("cancel ChapDownload child ,index=" + this.childTasks.indexOf(child) + ", name=" + child.getClass().getSimpleName());
                    child.cancel();
                }
            }
            clearChildren();
        }
    }

    @Override
    public void execute() {
        super.execute();
        enqueueMissingParts();
        if (this.childTasks == null || this.childTasks.isEmpty()) {
            complete();
        } else if (Device.getNetType() == -1) {
            failWith("HTTP.NET_TYPE_INVALID");
        } else {
            for (ValviVioTask child : this.childTasks) {
                child.execute();
            }
        }
    }

    @Override
    public void complete() {
        super.complete();
        if (this.notifyOnFinish) {
            DrmTokenTask task = new DrmTokenTask(this.downloadInfo);
            task.setCallback(new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean finish, Object obj) {
                    if (finish) {
                        APP.sendMessage(90073, Integer.valueOf(ChapDownloadTask.this.downloadInfo.chapterId));
                    } else {
                        APP.sendMessage(90072, ChapDownloadTask.this.downloadInfo.bookId, ChapDownloadTask.this.downloadInfo.chapterId);
                    }
                }
            });
            ConfigManager.getInstance().addTask(task);
        }
    }

    @Override
    public void pause() {
        // The children are paused and then dropped, because resume builds new ones instead of
        // resuming these.
        super.pause();
        if (this.childTasks != null) {
            for (ValviVioTask child : this.childTasks) {
                if (child != null) {
                    child.pause();
                }
            }
            clearChildren();
        }
    }

    @Override
    public void resume() {
        // Clearing first resets pendingCount to zero, so enqueueMissingParts counts only what is
        // still missing now.
        super.resume();
        clearChildren();
        execute();
    }

    @Override
    public int getBookId() {
        return this.downloadInfo.bookId;
    }

    @Override
    public String getTaskKey() {
        return "ChapDownloadTask_" + this.downloadInfo.bookId + "_" + this.downloadInfo.chapterId;
    }
}
