package com.torbedor.iReader.core.download.logic;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import album.download.AlbumLoader;
import album.download.BatchDownloadTable;
import album.download.ChapterDownloadTask;
import album.download.DownloadFactory;
import album.download.DownloadListener;
import app.download.DownloadInfo2;
import app.message.model.ActionCallback;
import app.util.StringUtil;
import app.voice2.BookInfo2;

/**
 * Downloads the chapters of audio books and albums, one chapter at a time in the order they were
 * added. Every task is kept in the batchdownload table until it finishes or is cleared, so an
 * interrupted download list survives a restart (init reloads it, stopped).
 * <p>
 * Task status codes (ChapterDownloadTask.setStatus): -2 none, 3 waiting, 1 running, 2 stopped,
 * 4 finished, 8 loading the fee, -1 failed. Before a chapter's file is fetched, its media URL and
 * token are asked from the task's loader; the token is written to the task's token path.
 * <p>
 * Observers may be called on any thread.
 */
public class BatchDownloaderManager {

    public static final String TAG = "BatchDownloaderManager";

    /**
     * Result of FileManager.packBatch, which records the book as just downloaded.
     */
    public interface PackCallback {
        void onComplete();

        void onError();
    }

    /**
     * Result of refreshing a book's stored info.
     */
    public interface RefreshCallback {
        void onSuccess();

        void onFail();
    }

    public interface TaskEnqueueObserver {
        void onTasksEnqueued(List<ChapterDownloadTask> taskList);

        /**
         * @param taskStatus the new status code
         * @param TaskID     the chapter id of the task
         */
        void onTaskStatusChanged(int taskStatus, int TaskID);

        void onTasksFinished(List<ChapterDownloadTask> taskList);

        void onTasksCancelled(ArrayList<ChapterDownloadTask> taskIds);
    }

    private static final BatchDownloaderManager INSTANCE = new BatchDownloaderManager();

    private final LinkedHashMap<String, ChapterDownloadTask> tasks = new LinkedHashMap<>();
    private ChapterDownloadTask runningTask;
    private boolean inited;
    private final CopyOnWriteArrayList<PluginRely.OnDownloadStateChangedListener> downloadObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TaskEnqueueObserver> enqueueObservers = new CopyOnWriteArrayList<>();

    private final DownloadListener taskListener = new DownloadListener() {
        @Override
        public void onError(int bookId, int chapterId, int type, Exception e) {
            ChapterDownloadTask task = getTask(bookId, chapterId, type);
            if (task != null) {
                onTaskFailed(task, e);
            }
        }

        @Override
        public void onStart(ChapterDownloadTask task) {
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onStart(task.bookId, task.chapterId);
            }
        }

        @Override
        public void onFinish(ChapterDownloadTask task) {
            onTaskFinished(task);
        }

        @Override
        public void onProgress(ChapterDownloadTask task) {
            DownloadInfo2 info = task.mDownloadInfo;
            if (info != null) {
                task.progress = (int) (DownloadInfo2.calcRatio(info.totalSize, info.downloadedSize) * 100);
            }
            BatchDownloadTable.getInstance().update(task);
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onProgressChanged(task.bookId, task.chapterId, task.progress);
            }
        }
    };

    private BatchDownloaderManager() {
    }

    public static BatchDownloaderManager instance() {
        return INSTANCE;
    }

    private static String keyOf(int bookId, int chapterId, int type) {
        return type + "_" + bookId + "_" + chapterId;
    }

    /**
     * Reloads the stored download list. Downloads that were running or waiting come back stopped,
     * so nothing starts on its own after a restart.
     */
    public synchronized void init() {
        if (inited) {
            return;
        }
        inited = true;
        List<ChapterDownloadTask> stored = BatchDownloadTable.getInstance().queryAll();
        for (ChapterDownloadTask task : stored) {
            if (task == null || task.getStatus() == 4) {
                continue;
            }
            if (task.getStatus() == 1 || task.getStatus() == 3 || task.getStatus() == 8) {
                task.setStatus(2);
            }
            tasks.put(keyOf(task.bookId, task.chapterId, task.type), task);
        }
        BatchDownloadTable.getInstance().updateAllStatus(2);
    }

    /**
     * Stops the running download and keeps every task, stopped, for the next start.
     */
    public synchronized void exit() {
        stopAllDownloads();
        inited = false;
        tasks.clear();
    }

    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener observer) {
        if (observer != null && !downloadObservers.contains(observer)) {
            downloadObservers.add(observer);
        }
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener observer) {
        downloadObservers.remove(observer);
    }

    public void addTaskEnqueuObserver(TaskEnqueueObserver observer) {
        if (observer != null && !enqueueObservers.contains(observer)) {
            enqueueObservers.add(observer);
        }
    }

    public void removeTaskEnqueuObserver(TaskEnqueueObserver observer) {
        enqueueObservers.remove(observer);
    }

    /**
     * False, with a toast, when there is no network.
     */
    private boolean checkNetwork() {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.network_general_error);
            return false;
        }
        return true;
    }

    public void startDownloadWithCheckNetwork(int bookId, String bookName, int chapterId, String chapterName, int type) {
        if (!checkNetwork()) {
            return;
        }
        List<ChapterDownloadTask> list = new ArrayList<>(1);
        list.add(new ChapterDownloadTask(bookId, bookName, chapterId, chapterName, type));
        enqueue(list);
    }

    public void startDownloadListWithCheckNetwork(List<ChapterDownloadTask> taskList) {
        if (!checkNetwork()) {
            return;
        }
        enqueue(taskList);
    }

    /**
     * Buys the chapters that are not owned yet through the loader, then downloads every selected
     * row of chapterList. While the purchase runs the chapters report onLoadTasker; a failed
     * purchase reports onCancelFee and downloads nothing.
     */
    public void multiFeeWithCheckNetwork(AlbumLoader loader, final ArrayList<Integer> chapterIds, final List<DownloadData> chapterList) {
        if (loader == null || chapterIds == null || chapterIds.isEmpty() || chapterList == null || !checkNetwork()) {
            return;
        }
        String bookName = null;
        for (DownloadData data : chapterList) {
            if (data.getCheckedStatus() == 1) {
                bookName = data.getBookName();
                break;
            }
        }
        final int bookId = loader.id;
        final int type = loader.type;
        for (Integer chapterId : chapterIds) {
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onLoadTasker(bookId, chapterId);
            }
        }
        loader.loadAlbumAudioList(true, chapterIds, bookName, type, new ActionCallback<BookInfo2>() {
            @Override
            public void onActionSuccess(BookInfo2 result) {
                List<ChapterDownloadTask> list = new ArrayList<>();
                for (DownloadData data : chapterList) {
                    if (data.getCheckedStatus() != 1) {
                        continue;
                    }
                    data.setAsset(true);
                    long size = StringUtil.isEmpty(data.getFileSize()) ? 0 : Long.parseLong(data.getFileSize());
                    list.add(new ChapterDownloadTask(bookId, data.getBookName(), data.getChapterId(), data.getChapterName(), type, size));
                }
                enqueue(list);
            }

            @Override
            public void onActionFailed(BookInfo2 result) {
                for (Integer chapterId : chapterIds) {
                    for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                        observer.onCancelFee(bookId, chapterId);
                    }
                }
            }
        });
    }

    /**
     * Adds the tasks that are not already queued, stores them, and starts the next download.
     */
    private void enqueue(List<ChapterDownloadTask> taskList) {
        if (taskList == null || taskList.isEmpty()) {
            return;
        }
        List<ChapterDownloadTask> added = new ArrayList<>();
        synchronized (this) {
            for (ChapterDownloadTask task : taskList) {
                String key = keyOf(task.bookId, task.chapterId, task.type);
                ChapterDownloadTask queued = tasks.get(key);
                if (queued != null) {
                    // A stopped or failed copy is simply queued again.
                    if (queued.getStatus() == 2 || queued.getStatus() == -1 || queued.getStatus() == -2) {
                        queued.setStatus(3);
                        BatchDownloadTable.getInstance().update(queued);
                        added.add(queued);
                    }
                    continue;
                }
                task.setStatus(3);
                tasks.put(key, task);
                BatchDownloadTable.getInstance().delete(task);
                BatchDownloadTable.getInstance().insert(task);
                added.add(task);
            }
        }
        if (added.isEmpty()) {
            return;
        }
        for (TaskEnqueueObserver observer : enqueueObservers) {
            observer.onTasksEnqueued(added);
        }
        for (ChapterDownloadTask task : added) {
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onWait(task.bookId, task.chapterId);
            }
        }
        scheduleNext();
    }

    /**
     * Starts the first waiting task when nothing is running.
     */
    private void scheduleNext() {
        ChapterDownloadTask next = null;
        synchronized (this) {
            if (runningTask != null) {
                return;
            }
            for (ChapterDownloadTask task : tasks.values()) {
                if (task.getStatus() == 3) {
                    next = task;
                    break;
                }
            }
            if (next == null) {
                return;
            }
            runningTask = next;
            next.setStatus(1);
            BatchDownloadTable.getInstance().update(next);
        }
        notifyStatus(next);
        start(next);
    }

    private void start(final ChapterDownloadTask task) {
        if (!StringUtil.isEmpty(task.mediaUrl)) {
            task.startDownload(taskListener);
            return;
        }
        AlbumLoader loader = task.getLoader();
        if (loader == null) {
            onTaskFailed(task, new Exception("no loader for type " + task.type));
            return;
        }
        loader.loadAlbumAudio(true, task.chapterId, null, task.type, new ActionCallback<BookInfo2>() {
            @Override
            public void onActionSuccess(BookInfo2 result) {
                synchronized (BatchDownloaderManager.this) {
                    if (runningTask != task) {
                        return;
                    }
                }
                if (result == null || StringUtil.isEmpty(result.mediaUrl)) {
                    onTaskFailed(task, new Exception("no media url for chapter " + task.chapterId));
                    return;
                }
                task.mediaUrl = result.mediaUrl;
                task.mediaToken = result.token;
                if (!StringUtil.isEmpty(result.token) && !StringUtil.isEmpty(task.tokenFilePath)) {
                    FILE.writeFile(result.token.getBytes(), task.tokenFilePath);
                }
                BatchDownloadTable.getInstance().update(task);
                task.startDownload(taskListener);
            }

            @Override
            public void onActionFailed(BookInfo2 result) {
                onTaskFailed(task, new Exception("loading the media url failed, chapter " + task.chapterId));
            }
        });
    }

    private void onTaskFinished(ChapterDownloadTask task) {
        synchronized (this) {
            task.setStatus(4);
            task.progress = 100;
            tasks.remove(keyOf(task.bookId, task.chapterId, task.type));
            if (runningTask == task) {
                runningTask = null;
            }
        }
        BatchDownloadTable.getInstance().delete(task);
        notifyStatus(task);
        for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
            observer.onCompleted(task.bookId, task.chapterId);
        }
        List<ChapterDownloadTask> finished = new ArrayList<>(1);
        finished.add(task);
        for (TaskEnqueueObserver observer : enqueueObservers) {
            observer.onTasksFinished(finished);
        }
        // Marks the book as just downloaded, so it comes first in the downloaded list.
        task.getLoader().getFileManager().packBatch(String.valueOf(task.bookId), new PackCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
                LOG.E(TAG, "packBatch failed, book " + task.bookId);
            }
        });
        scheduleNext();
    }

    private void onTaskFailed(ChapterDownloadTask task, Exception e) {
        synchronized (this) {
            task.setStatus(-1);
            if (runningTask == task) {
                runningTask = null;
            }
        }
        BatchDownloadTable.getInstance().update(task);
        notifyStatus(task);
        for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
            observer.onError(task.bookId, task.chapterId, e);
        }
        scheduleNext();
    }

    private void notifyStatus(ChapterDownloadTask task) {
        for (TaskEnqueueObserver observer : enqueueObservers) {
            observer.onTaskStatusChanged(task.getStatus(), task.chapterId);
        }
    }

    /**
     * Stops one task; a waiting task just leaves the queue, the running one is paused.
     */
    public void stopTask(int bookId, int chapterId, int type) {
        ChapterDownloadTask task;
        boolean wasRunning;
        synchronized (this) {
            task = tasks.get(keyOf(bookId, chapterId, type));
            if (task == null || task.getStatus() == 2) {
                return;
            }
            wasRunning = runningTask == task;
            if (wasRunning) {
                runningTask = null;
            }
        }
        if (wasRunning) {
            task.pause();
        }
        task.setStatus(2);
        BatchDownloadTable.getInstance().update(task);
        notifyStatus(task);
        for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
            observer.onStop(bookId, chapterId);
        }
        scheduleNext();
    }

    /**
     * Queues a stopped or failed task again.
     */
    public void restartTask(int bookId, int chapterId, int type) {
        ChapterDownloadTask task;
        synchronized (this) {
            task = tasks.get(keyOf(bookId, chapterId, type));
        }
        if (task == null || !checkNetwork()) {
            return;
        }
        List<ChapterDownloadTask> list = new ArrayList<>(1);
        list.add(task);
        enqueue(list);
    }

    /**
     * Removes tasks from the list and the table; a running one is cancelled and its partial file
     * deleted.
     */
    public void cancelTasks(List<ChapterDownloadTask> taskList) {
        ArrayList<ChapterDownloadTask> cancelled = new ArrayList<>();
        boolean runningCancelled = false;
        synchronized (this) {
            for (ChapterDownloadTask t : taskList) {
                ChapterDownloadTask task = tasks.remove(keyOf(t.bookId, t.chapterId, t.type));
                if (task == null) {
                    continue;
                }
                if (runningTask == task) {
                    runningTask = null;
                    runningCancelled = true;
                    task.cancel();
                }
                cancelled.add(task);
            }
        }
        for (ChapterDownloadTask task : cancelled) {
            BatchDownloadTable.getInstance().delete(task);
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onStop(task.bookId, task.chapterId);
            }
        }
        if (!cancelled.isEmpty()) {
            for (TaskEnqueueObserver observer : enqueueObservers) {
                observer.onTasksCancelled(cancelled);
            }
        }
        if (runningCancelled) {
            scheduleNext();
        }
    }

    public void cancelAllTasks() {
        cancelTasks(getUnfinishedTasks());
    }

    /**
     * Queues every stopped or failed task again.
     */
    public void startAllDownloads() {
        if (!checkNetwork()) {
            return;
        }
        enqueue(getUnfinishedTasks());
    }

    /**
     * Stops the running download and every waiting one.
     */
    public void stopAllDownloads() {
        List<ChapterDownloadTask> stopped = new ArrayList<>();
        ChapterDownloadTask running;
        synchronized (this) {
            running = runningTask;
            runningTask = null;
            for (ChapterDownloadTask task : tasks.values()) {
                if (task.getStatus() == 1 || task.getStatus() == 3 || task.getStatus() == 8) {
                    task.setStatus(2);
                    stopped.add(task);
                }
            }
        }
        if (running != null) {
            running.pause();
            running.setStatus(2);
        }
        BatchDownloadTable.getInstance().updateAllStatus(2);
        for (ChapterDownloadTask task : stopped) {
            notifyStatus(task);
            for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                observer.onStop(task.bookId, task.chapterId);
            }
        }
    }

    /**
     * Without a network the running download goes back to waiting; once a network is back the
     * waiting downloads continue.
     */
    public void handleConnectivityChange() {
        if (Device.getNetType() == -1) {
            ChapterDownloadTask running;
            synchronized (this) {
                running = runningTask;
                runningTask = null;
            }
            if (running != null) {
                running.pause();
                running.setStatus(3);
                BatchDownloadTable.getInstance().update(running);
                notifyStatus(running);
                for (PluginRely.OnDownloadStateChangedListener observer : downloadObservers) {
                    observer.onWait(running.bookId, running.chapterId);
                }
            }
        } else {
            scheduleNext();
        }
    }

    public synchronized ChapterDownloadTask getTask(int bookId, int chapterId, int type) {
        return tasks.get(keyOf(bookId, chapterId, type));
    }

    /**
     * The task of this chapter whatever its type, or null.
     */
    private synchronized ChapterDownloadTask findTask(int bookId, int chapterId) {
        for (ChapterDownloadTask task : tasks.values()) {
            if (task.bookId == bookId && task.chapterId == chapterId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Tasks not finished yet, in the order they were added.
     */
    public synchronized List<ChapterDownloadTask> getUnfinishedTasks() {
        List<ChapterDownloadTask> list = new ArrayList<>();
        for (ChapterDownloadTask task : tasks.values()) {
            if (task.getStatus() != 4) {
                list.add(task);
            }
        }
        return list;
    }

    public synchronized boolean isTaskExist(int bookId, int chapterId, int type) {
        ChapterDownloadTask task = tasks.get(keyOf(bookId, chapterId, type));
        return task != null && task.getStatus() != 4;
    }

    public boolean isDownloaded(int bookId, int chapterId, int type) {
        try {
            return DownloadFactory.getInstance().createFileManager(type).isAudioDownloaded(bookId, chapterId);
        } catch (Exception e) {
            return false;
        }
    }

    public DownloadStatus getDownloadStatus(int bookId, int chapterId, int type) {
        if (isDownloaded(bookId, chapterId, type)) {
            return DownloadStatus.FINISH;
        }
        ChapterDownloadTask task = getTask(bookId, chapterId, type);
        if (task == null || task.status2 == null) {
            return DownloadStatus.DEFAULT;
        }
        return task.status2;
    }

    /**
     * Percent downloaded, 0 to 100.
     */
    public float getDownloadPercent(int bookId, int chapterId) {
        ChapterDownloadTask task = findTask(bookId, chapterId);
        return task == null ? 0 : task.progress;
    }

    /**
     * Downloaded and total size, such as "1.20M/3.40M"; empty before any size is known.
     */
    public String getDownloadProgress(int bookId, int chapterId) {
        ChapterDownloadTask task = findTask(bookId, chapterId);
        if (task == null || task.mDownloadInfo == null || task.mDownloadInfo.totalSize <= 0) {
            return "";
        }
        return DownloadInfo2.formatSizes(task.mDownloadInfo.totalSize, task.mDownloadInfo.downloadedSize);
    }

    public synchronized int getNoneFinishTaskCount() {
        int count = 0;
        for (ChapterDownloadTask task : tasks.values()) {
            if (task.getStatus() != 4) {
                count++;
            }
        }
        return count;
    }

    public synchronized boolean hasRunningTask() {
        return runningTask != null;
    }
}
