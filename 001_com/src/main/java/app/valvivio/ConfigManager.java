package app.valvivio;

import java.util.ArrayList;

import callback.DownloadCallback;

import read.file.ValviVioDownloadManager;

/**
 * Entry point of the serialized-book downloads: holds the file download manager of those books
 * and hands the chapter, fee and DRM tasks to ValviVioTaskManager. It also remembers the download
 * the reader screen waits for, so a reopened screen can join it and a closed one can let it go.
 */
public final class ConfigManager {

    private final ValviVioDownloadManager downloadManager = new ValviVioDownloadManager();
    /**
     * The last task handed in through addTask, submit, submitTask or startTask.
     */
    private ValviVioTask currentTask;
    private ValviVioTask downloadTask;
    private final ArrayList<DownloadCallback> downloadCallbacks = new ArrayList<>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    public ValviVioDownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * The same manager, as used for the book files of serialized books.
     */
    public ValviVioDownloadManager getValviVioManager() {
        return downloadManager;
    }

    /**
     * The same manager, as used by the serialized-book file downloads themselves.
     */
    public ValviVioDownloadManager getSerialTaskManager() {
        return downloadManager;
    }

    public void addTask(ValviVioTask task) {
        currentTask = task;
        ValviVioTaskManager.getInstance().addTask(task);
    }

    public void submit(ValviVioTask task, DownloadCallback callback) {
        if (task == null) {
            return;
        }
        task.addCallback(callback);
        addTask(task);
    }

    public void submitTask(ValviVioTask task, DownloadCallback callback) {
        submit(task, callback);
    }

    /**
     * Executes the task at once instead of waiting for its turn in the queue.
     */
    public void startTask(ValviVioTask task) {
        currentTask = task;
        ValviVioTaskManager.getInstance().startTask(task);
    }

    /**
     * Starts the download the reader screen waits for; the callback stays registered until it
     * reports or release() is called.
     */
    public synchronized void startDownloadTask(ValviVioTask task, DownloadCallback callback) {
        if (task == null) {
            return;
        }
        downloadTask = task;
        downloadCallbacks.clear();
        registerCallback(callback);
        startTask(task);
    }

    /**
     * Returns the unfinished task held under this key and remembers it as the reader's download.
     */
    public synchronized ValviVioTask findDownloadTask(String taskKey) {
        ValviVioTask task = ValviVioTaskManager.getInstance().findTask(taskKey);
        if (task != null) {
            if (downloadTask != null) {
                for (DownloadCallback callback : downloadCallbacks) {
                    downloadTask.removeCallback(callback);
                }
            }
            downloadTask = task;
            downloadCallbacks.clear();
        }
        return task;
    }

    public synchronized void registerCallback(DownloadCallback callback) {
        if (downloadTask == null || callback == null) {
            return;
        }
        downloadTask.addCallback(callback);
        downloadCallbacks.add(callback);
    }

    /**
     * Lets go of the reader's download: its callbacks are removed and, if it has not ended, it is
     * cancelled.
     */
    public synchronized void release() {
        if (downloadTask != null) {
            for (DownloadCallback callback : downloadCallbacks) {
                downloadTask.removeCallback(callback);
            }
            if (!downloadTask.isFinished()) {
                ValviVioTaskManager.getInstance().cancel(downloadTask);
            }
        }
        downloadCallbacks.clear();
        downloadTask = null;
    }

    public boolean hasTask(String taskKey) {
        return ValviVioTaskManager.getInstance().findTask(taskKey) != null;
    }

    public ValviVioTask getTask(String taskKey) {
        return ValviVioTaskManager.getInstance().findTask(taskKey);
    }

    public boolean isTaskRunning(String taskKey) {
        ValviVioTask task = ValviVioTaskManager.getInstance().findTask(taskKey);
        return task != null && task.isRunning();
    }

    public boolean isTaskPaused(String taskKey) {
        ValviVioTask task = ValviVioTaskManager.getInstance().findTask(taskKey);
        return task != null && task.isPaused();
    }

    /**
     * Forgets the task held under this key; a download it started goes on and still sends its
     * messages.
     */
    public void removeTask(String taskKey) {
        ValviVioTaskManager.getInstance().removeTask(taskKey);
    }

    /**
     * Cancels the task held under this key and drops it.
     */
    public void cancelTask(String taskKey) {
        ValviVioTaskManager.getInstance().cancelTask(taskKey);
    }

    /**
     * Cancels the last task handed in here, if it has not ended.
     */
    public void cancelTask() {
        ValviVioTask task = currentTask;
        currentTask = null;
        if (task != null && !task.isFinished()) {
            ValviVioTaskManager.getInstance().cancel(task);
        }
    }

    /**
     * Cancels the task the manager currently runs in the foreground, the one a request dialog
     * waits for.
     */
    public void cancelRequest() {
        ValviVioTaskManager.getInstance().cancelCurrentTask();
    }

    /**
     * Cancels the chapter pack downloads of every type for this book.
     */
    public void cancelChapPack(int bookId) {
        for (int type = ChapPackDownloadTask.TYPE_FEE; type <= ChapPackDownloadTask.TYPE_PREFETCH; type++) {
            ValviVioTaskManager.getInstance().cancelTask(ChapPackDownloadTask.TAG + bookId + "_" + type);
        }
    }

    /**
     * How many chapters after the current one to fetch ahead, as the last order set it.
     */
    public int getPreloadCount() {
        return ValviVioTaskManager.getInstance().getNextCacheMaxNum();
    }
}
