package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * Drives the "downloading" tab: the list of unfinished downloads and the actions on them.
 * Results reach the IDownloadingListener; updateItem may arrive on any thread.
 */
public abstract class DownloadingModel<T extends DownloadData> {

    public interface IDownloadingListener<T> {
        void onLoadDownloadingList(List<T> books, int total);

        void onLoadIngListFailed();

        /**
         * A row changed: idx and progress name the row (book id and chapter id), status is its new
         * download status.
         */
        void updateItem(int idx, int progress, int status);

        void onAllFilesDeleted();
    }

    public IDownloadingListener<T> listener;

    public DownloadingModel(IDownloadingListener<T> listener) {
        this.listener = listener;
    }

    public abstract void loadDownloadingList();

    public abstract boolean isNoRunningTasks();

    public abstract int getNoneFinishTaskCount();

    public abstract void stopDownload(DownloadData data);

    public abstract void restartDownload(DownloadData data);

    /**
     * For a row waiting for its purchase: tries the download again, which buys it on the way.
     */
    public abstract void loadFee(DownloadData data);

    public abstract void onClearDownload(DownloadData data);

    public abstract void clearAllRunningTasks();

    public abstract void onPauseAllTasks();

    public abstract void onStartAllTasks();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();
}
