package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import album.download.ChapterDownloadTask;

/**
 * The unfinished chapter downloads of BatchDownloaderManager, one ChapterBean row each. While the
 * screen is in front, the manager's state changes are passed on through updateItem(bookId,
 * chapterId, status).
 */
public class VoiceDownloadingModel extends DownloadingModel<ChapterBean> {

    private boolean observing;

    private final PluginRely.OnDownloadStateChangedListener stateListener = new PluginRely.OnDownloadStateChangedListener() {
        @Override
        public void onWait(int bookId, int position) {
            update(bookId, position, 3);
        }

        @Override
        public void onStart(int bookId, int position) {
            update(bookId, position, 1);
        }

        @Override
        public void onStop(int bookId, int position) {
            update(bookId, position, 2);
        }

        @Override
        public void onProgressChanged(int bookId, int position, int percent) {
            update(bookId, position, 1);
        }

        @Override
        public void onCompleted(int bookId, int position) {
            update(bookId, position, 4);
        }

        @Override
        public void onError(int bookId, int position, Exception e) {
            update(bookId, position, -1);
        }

        @Override
        public void onCancelFee(int bookId, int position) {
            update(bookId, position, 2);
        }

        @Override
        public void onLoadTasker(int bookId, int position) {
            update(bookId, position, 8);
        }
    };

    public VoiceDownloadingModel(IDownloadingListener<ChapterBean> listener) {
        super(listener);
        startObserving();
    }

    private void update(int bookId, int chapterId, int status) {
        if (listener != null) {
            listener.updateItem(bookId, chapterId, status);
        }
    }

    private void startObserving() {
        if (!observing) {
            observing = true;
            BatchDownloaderManager.instance().addDownloadObserver(stateListener);
        }
    }

    private void stopObserving() {
        observing = false;
        BatchDownloaderManager.instance().removeDownloadObserver(stateListener);
    }

    @Override
    public void loadDownloadingList() {
        List<ChapterDownloadTask> tasks = BatchDownloaderManager.instance().getUnfinishedTasks();
        final List<ChapterBean> rows = new ArrayList<>(tasks.size());
        for (ChapterDownloadTask task : tasks) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = task.bookId;
            bean.mBookName = task.bookName;
            bean.mChapterId = task.chapterId;
            bean.mChapterName = task.chapterName;
            bean.mType = task.type;
            bean.mSize = String.valueOf(task.fileSize);
            bean.downloadStatus = task.getStatus();
            rows.add(bean);
        }
        IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadDownloadingList(rows, rows.size());
                }
            }
        });
    }

    /**
     * True when no download is running or waiting.
     */
    @Override
    public boolean isNoRunningTasks() {
        for (ChapterDownloadTask task : BatchDownloaderManager.instance().getUnfinishedTasks()) {
            int status = task.getStatus();
            if (status == 1 || status == 3 || status == 8) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getNoneFinishTaskCount() {
        return BatchDownloaderManager.instance().getNoneFinishTaskCount();
    }

    private static int bookIdOf(DownloadData data) {
        try {
            return Integer.parseInt(data.getBookId());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void stopDownload(DownloadData data) {
        BatchDownloaderManager.instance().stopTask(bookIdOf(data), data.getChapterId(), data.getType());
    }

    @Override
    public void restartDownload(DownloadData data) {
        BatchDownloaderManager.instance().restartTask(bookIdOf(data), data.getChapterId(), data.getType());
    }

    @Override
    public void loadFee(DownloadData data) {
        restartDownload(data);
    }

    @Override
    public void onClearDownload(DownloadData data) {
        ChapterDownloadTask task = BatchDownloaderManager.instance().getTask(bookIdOf(data), data.getChapterId(), data.getType());
        if (task != null) {
            List<ChapterDownloadTask> list = new ArrayList<>(1);
            list.add(task);
            BatchDownloaderManager.instance().cancelTasks(list);
        }
        loadDownloadingList();
    }

    @Override
    public void clearAllRunningTasks() {
        BatchDownloaderManager.instance().cancelAllTasks();
        if (listener != null) {
            listener.onAllFilesDeleted();
        }
        loadDownloadingList();
    }

    @Override
    public void onPauseAllTasks() {
        BatchDownloaderManager.instance().stopAllDownloads();
    }

    @Override
    public void onStartAllTasks() {
        BatchDownloaderManager.instance().startAllDownloads();
    }

    @Override
    public void onResume() {
        startObserving();
    }

    @Override
    public void onPause() {
        stopObserving();
    }

    @Override
    public void onDestroy() {
        stopObserving();
        listener = null;
    }
}
