/*
 * Runs one download described by a download.list.DownloadTask record, starting from that record's
 * progress info. Each lifecycle override calls the base behaviour first and then reports the
 * record's file path to the FileDownloadManager singleton. Records of type 6 also call
 * startAPKWaitingTask when they are cancelled, fail, finish or pause. Instances are ordered by
 * priority, and tasks of equal priority by creation order.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadAttCache;
import app.download.DownloadTask;

public class FileDownload extends DownloadTask implements Comparable<FileDownload> {

    public static enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE

    }

    public final download.list.DownloadTask mFileProperty;

    /**
     * Assigned at construction from the shared counter, so a task created later always has a
     * higher value; the first one gets 1.
     */
    private final int mSequence = nextSequence();

    public FileDownload(download.list.DownloadTask fileProperty) {
        this.mFileProperty = fileProperty;
        init(fileProperty.progress);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }
    @Override
    public void notifyError() {
        super.notifyError();
        // After an error the manager is also told to stop this file path, in addition to the base
        // error handling.
        FileDownloadManager.getInstance().stop(mFileProperty.progress.filePath);

        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
        LOG.I("Download", errorMsg);
    }

    @Override
    public void onDownloadBegin() {
        FileDownloadManager.getInstance().persistTask(mFileProperty.progress.filePath);
    }

    @Override
    public void notifyFinish() {
        super.notifyFinish();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.progress.filePath);
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void notifyProgress() {
        super.notifyProgress();
        FileDownloadManager.getInstance().notifyWaiting(mFileProperty.progress.filePath);
    }

    @Override
    public void pause() {
        super.pause();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.progress.filePath);
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    /**
     * Every instance here returns NORMAL, so compareTo orders tasks by sequence alone.
     */
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Chooses the next action from the current status. Status 1 pauses and status 2 starts. Status
     * 4 restarts only when the file is gone, resetting progress first. Any other status resets
     * progress if the file is missing and then always starts.
     */
    public void toggle() {

        switch (mDownloadInfo.status) {
            case 1:
                this.pause();
                break;
            case 2:
                this.start();
                break;
            case 4:
                if (!FILE.isExist(mDownloadInfo.filePath)) {
                    mDownloadInfo.reset();
                    this.start();
                }
                break;
            default:
                if (!FILE.isExist(mDownloadInfo.filePath)) {
                    mDownloadInfo.reset();
                }
                this.start();
                break;
        }
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.progress.filePath);
    }


    public int nextSequence() {
        return FileDownloadConfig.SequenceGenerator.incrementAndGet();
    }

    /**
     * The URL gets extra parameters from URL.appendURLParam each time start runs. If the cache
     * says the server cannot resume this URL, a type 6 record deletes its temporary file so the
     * download begins from zero.
     */
    @Override
    public void start() {
        mDownloadInfo.url = URL.appendURLParam(mDownloadInfo.url);
        if (!DownloadAttCache.getInstance().isResumeSupported(mDownloadInfo.url)) {
            if (mFileProperty.type == 6)
                FILE.delete(mDownloadInfo.tmpFilePath);
        }
        super.start();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.progress.filePath);
    }

    @Override
    public void waiting() {
        super.waiting();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.progress.filePath);
    }

    @Override
    public int compareTo(FileDownload another) {

        Priority left = this.getPriority();
        Priority right = another.getPriority();

        // A positive result sorts this task after another. Example: this HIGH (ordinal 2) against
        // another NORMAL (ordinal 1) gives 1 - 2 = -1, so the higher priority comes first. With
        // equal priorities, sequences 3 and 7 give -4, so the older task comes first.
        return left == right ? this.mSequence - another.mSequence : right.ordinal() - left.ordinal();

    }
}
