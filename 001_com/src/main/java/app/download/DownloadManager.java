/*
 * Keeps download tasks in a concurrent map keyed by each task's file path and drives their start,
 * pause, wait and cancel transitions. initTasks must run first: until it creates the map, lookups
 * return null, counts return 0 and adds fail. Only one task may run at a time, via
 * getMaxConcurrent, and changeTaskStatus and resumeNextTask check the running count before
 * starting anything. Most map updates and single-key lookups hold the manager's lock, while scans
 * walk the weakly consistent key set and lock only per lookup.
 */
package app.download;

import com.torbedor.iReader.tools.LOG;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pay.PayManager;

/**
 * 下载管理器,记录下载任务使用
 */

public class DownloadManager {

    public ConcurrentHashMap<String, DownloadTask> tasks;
    /**
     * Set only during pauseAll, so resumeNextTask does not restart tasks in the middle of a
     * pause-all pass.
     */
    public boolean pausing;

    /**
     * Rejects a null task, missing info or path, or an uninitialised map; a second task with the
     * same file path replaces the first in the map without cancelling it.
     */
    public synchronized boolean addTask(DownloadTask task) {
        if (task == null || task.mDownloadInfo == null || task.mDownloadInfo.filePath == null || tasks == null) {
            return false;
        }
        tasks.put(task.mDownloadInfo.filePath, task);
        return true;
    }

    public synchronized void cancelAll() {
        if (tasks == null) {
            return;
        }
        Set<String> keys = tasks.keySet();
        DownloadTask task;
        for (String key : keys) {
            task = tasks.get(key);
            if (task != null) {
                task.cancel();
            }
        }
        tasks.clear();
    }

    /**
     * Closes any payment for fileName even when no task exists, removes the entry under the lock,
     * then cancels the task after the lock is released.
     */
    public void removeTask(String fileName) {
        DownloadTask t = null;
        synchronized (this) {
            PayManager.getInstance().closePayment(fileName);
            if (tasks != null) {
                t = tasks.get(fileName);
                tasks.remove(fileName);
            }
        }
        if (t != null) t.cancel();
    }

    /**
     * Running or paused tasks are passed to pause(); pending ones start only below the concurrency
     * cap. Example: one task already running and a cap of 1 means a pending task gets waiting()
     * instead. Other statuses are left unchanged.
     */
    public void changeTaskStatus(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task == null) {
            return;
        }
        int status = task.mDownloadInfo.status;
        if (status == DownloadEventListener.STATUS_RUNNING || status == DownloadEventListener.STATUS_PAUSED) {
            task.pause();
        } else if (status == DownloadEventListener.STATUS_PENDING) {
            if (getRunningCount() >= getMaxConcurrent()) {//判断任务数量
                task.waiting();
            } else {
                task.start();
            }
        }
        LOG.I("ireader2", "changeTaskStatus end");
    }

    public synchronized DownloadTask getTask(String fileName) {
        if (tasks == null) {
            return null;
        }
        return tasks.get(fileName);
    }

    public DownloadInfo2 getTaskInfo(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            return task.mDownloadInfo;
        }
        return null;
    }



    /**
     * Returns the first running task found in the map's unspecified iteration order, or null.
     */
    public DownloadTask getRunningTask() {
        if (tasks == null) {
            return null;
        }
        Set<String> keys = tasks.keySet();
        for (String key : keys) {
            DownloadTask task = getTask(key);
            if (task != null && task.mDownloadInfo != null) {
                if (task.mDownloadInfo.status == DownloadEventListener.STATUS_RUNNING) {
                    return task;
                }
            }
        }
        return null;
    }

    public int getRunningCount() {
        if (tasks == null) {
            return 0;
        }
        int num = 0;
        Set<String> keys = tasks.keySet();
        for (String key : keys) {
            DownloadTask task = getTask(key);
            if (task != null && task.mDownloadInfo != null) {
                if (task.mDownloadInfo.status == DownloadEventListener.STATUS_RUNNING) {
                    num++;
                }
            }
        }
        return num;
    }

    public synchronized int getTaskCount() {
        if (tasks == null) {
            return 0;
        }
        return tasks.size();
    }

    /**
     * Creates the map only once; later calls keep existing tasks and do not reset pausing.
     */
    public void initTasks() {
        if (tasks == null) {
            tasks = new ConcurrentHashMap<>();
            pausing = false;
        }
    }

    public synchronized boolean containsTask(String key) {
        return tasks != null && tasks.get(key) != null;
    }

    public boolean isPending(String fileName) {
        DownloadTask task = getTask(fileName);
        return task != null && task.mDownloadInfo.status == DownloadEventListener.STATUS_PENDING;
    }

    public boolean isRunning(String fileName) {
        DownloadTask task = getTask(fileName);
        return task != null && task.mDownloadInfo.status == DownloadEventListener.STATUS_RUNNING;
    }

    public boolean isPaused(String fileName) {
        DownloadTask task = getTask(fileName);
        return task != null && task.mDownloadInfo.status == DownloadEventListener.STATUS_PAUSED;
    }


    /**
     * 暂停全部下载任务
     */
    public void pauseAll() {
        pausing = true;
        if (tasks != null) {
            Set<String> keys = tasks.keySet();
            for (String key : keys) {
                DownloadTask task = getTask(key);
                if (task != null && task.mDownloadInfo != null) {
                    int status = task.mDownloadInfo.status;
                    // Pending tasks and tasks with status 4 are skipped; already paused tasks are
                    // still handed to pause().
                    if (status != DownloadEventListener.STATUS_PENDING
                            && status != 4) {
                        task.pause();
                    }
                }
            }
        }
        pausing = false;
    }

    /**
     * 暂停指定下载任务
     */
    public void pauseTask(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task != null) task.pause();
    }

    /**
     * Drops every record without cancelling the tasks, unlike cancelAll.
     */
    public synchronized void clearTasks() {
        if (tasks != null)
            tasks.clear();
    }

    /**
     * Removes only the map entry; unlike removeTask it neither cancels the task nor closes its
     * payment.
     */
    public synchronized void removeTaskRecord(String fileName) {
        if (tasks != null)
            tasks.remove(fileName);
    }

    public void saveTask(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            task.save();
        }
    }

    /**
     * A null or empty url keeps the current one, but the task is saved either way.
     */
    public void updateTaskUrl(String fileName, String url) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            if (url != null && !url.equals("")) {
                task.setURL(url);
            }
            task.save();
        }
    }

    /**
     * Unlike updateTaskUrl, sets the url even when null or empty and does not save.
     */
    public void setTaskUrl(String fileName, String url) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            task.setURL(url);
        }
    }

    public void startTask(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            task.start();
        }
    }

    /**
     * Only a null url keeps the existing address; an empty string is applied.
     */
    public void startTaskWithUrl(String fileName, String url) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            if (url != null) {
                task.setURL(url);
            }
            task.start();
        }
    }

    /**
     * 恢复下载
     */
    public void resumeNextTask() {
        // Resumes at most one task, and only a paused one: pending tasks are never picked here.
        // Example: cap 1, nothing running, two paused tasks, so only the first one found is
        // started.
        if (pausing) {
            return;
        }
        //支持任务数量
        if (getRunningCount() >= getMaxConcurrent()) {
            return;
        }
        if (tasks == null) {
            return;
        }
        Set<String> keys = tasks.keySet();
        for (String key : keys) {
            DownloadTask task = getTask(key);
            if (task == null) {
                continue;
            }
            DownloadInfo2 info = task.mDownloadInfo;
            if (info != null && info.status == DownloadEventListener.STATUS_PAUSED) {
                task.start();
                break;
            }
        }
    }

    public void waitTask(String fileName) {
        DownloadTask task = getTask(fileName);
        if (task != null) {
            task.waiting();
        }
    }

    /**
     * Concurrency cap used by changeTaskStatus and resumeNextTask; fixed at one running task.
     */
    public int getMaxConcurrent() {
        return 1;
    }
}
