/*
 * Keeps download tasks in an in-memory LinkedHashMap keyed by file path, filled from
 * FileDownloadStore when the singleton is first built and written back to that store as tasks are
 * added, saved, cancelled or removed. Callers address tasks by that path key: add registers or
 * refreshes a task, and start, pause, changeStatus and the cancel overloads drive the FileDownload
 * object. State changes go to one DownloadListener, which defaults to a PluginDownloadHandler.
 * Type 6 tasks are throttled: start defers one once MAX_APK_TASKS others are at status 1, and
 * startAPKWaitingTask later starts status 3 ones up to that limit. Most public methods are
 * synchronized on the manager instance.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadInfo2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import download.list.DownloadListener;
import download.list.DownloadTask;
import download.list.FileDownloadStore;
import download.list.PluginDownloadHandler;

import app.util.StringUtil;

/**
 * 文件下载任务管理器，任务信息保存在内存中并存库
 */
public class FileDownloadManager {

    /**
     * 单例
     */
    public static volatile FileDownloadManager instance;

    public static final String BOOK_ID = "bookId";

    /**
     * 下载任务列表，以文件路径为key
     */
    public LinkedHashMap<String, FileDownload> tasks = new LinkedHashMap<>();


    public FileDownloadStore taskStore;


    /**
     * The store fills the task map in place before any listener exists; setDefaultDownloadListener
     * then gives the manager a non-null listener from the start.
     */
    public FileDownloadManager() {
        taskStore = new FileDownloadStore();
        taskStore.loadAll(tasks);
        setDefaultDownloadListener();
    }

    /**
     * 同时下载的最大APK数
     */
    public static final int MAX_APK_TASKS = 3;

    /**
     * Receives code 1 from stop, 3 from notifyWaiting, 4 from onChangeStatus, and 5 then 4 from
     * notifyListeners; each sender returns silently while this is null.
     */
    public DownloadListener listener;


    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check under the class lock stops two threads that both saw null
     * from building two managers.
     */
    public static FileDownloadManager getInstance() {
        if (instance == null) {
            synchronized (FileDownloadManager.class) {
                if (instance == null) {
                    instance = new FileDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加下载任务
     */
    public synchronized FileDownload add(DownloadTask d_) {
        if (d_ == null)
            return null;

        FileDownload t;

        // An existing task for the same save path is reused and refreshed from d_ via copyFrom, so
        // re-adding a path does not create a second FileDownload; the task is then put under
        // progress.filePath and saved again.
        if (tasks.containsKey(d_.getSavePath())) {
            t = tasks.get(d_.getSavePath());
            t.mFileProperty.copyFrom(d_);
        } else {
            t = new FileDownload(d_);
        }

        if (t == null)
            return null;

        // 加入到下载任务列表中
        tasks.put(d_.progress.filePath, t);
        // 存入数据库
        taskStore.saveDownload(t);

        return t;
    }

    /**
     * 添加下载任务，并设置任务的下载状态
     *
     * @param d_
     * @param status
     * @return
     */
    public synchronized FileDownload add(DownloadTask d_, int status) {
        if (d_ == null) {
            return null;
        }

        FileDownload t;

        if (tasks.containsKey(d_.getSavePath())) {
            t = tasks.get(d_.getSavePath());
            t.mFileProperty.copyFrom(d_);
        } else {
            t = new FileDownload(d_);
        }

        if (t == null)
            return null;
        // Same lookup as the one-argument add; the status is set before put and saveDownload, so
        // the stored record carries the new status.
        t.setDownloadStatus(status);
        tasks.put(d_.progress.filePath, t);
        taskStore.saveDownload(t);

        return t;

    }

    /**
     * 移除下载任务
     *
     * @param key
     */
    public synchronized void removeTask(String key) {
        removeTaskInternal(key);
    }

    /**
     * Returns true only when the key was in the map, and only then is the store record deleted, so
     * a path held in the store but not in memory stays stored.
     */
    private boolean removeTaskInternal(String key) {
        if (tasks.remove(key) != null) {
            taskStore.deleteByPath(key);
            return true;
        }
        return false;
    }

    /**
     * 判断当前是否有正在下载的任务
     */
    public synchronized boolean hasRunTask() {
        // filterByStatus returns null for an empty map, hence the null check; a non-empty map with
        // no status 1 task gives an empty list and false.
        ArrayList<FileDownload> tasks = getTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 清空
     *
     * @param context
     */
    public synchronized void onQuit(Context context) {
        // Only the store connection is closed; tasks stay in memory and any exception from closing
        // is swallowed.
        try {
            taskStore.closeConnection();
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * 切换状态
     *
     * @param path
     */
    public synchronized void changeStatus(String path) {
        if (StringUtil.isEmpty(path)) {
            return;
        }
        if (!tasks.isEmpty() && tasks.containsKey(path)) {
            tasks.get(path).toggle();
        }
    }

    /**
     * 暂停任务
     *
     * @param key
     */
    public synchronized void pause(String key) {
        if (StringUtil.isNullOrEmpty(key) || tasks.isEmpty()) {
            return;
        }
        if (tasks.containsKey(key)) {
            FileDownload task = tasks.get(key);
            // Only a task whose property progress status is 1 is paused; any other status makes
            // the call a no-op.
            if (task.mFileProperty.progress.status == 1) {
                task.pause();
            }
        }
    }

    /**
     * 保存任务并通知监听器
     *
     * @param key
     */
    public void stop(String key) {
        // Persists through putDownload rather than saveDownload, then reports code 1; a missing
        // key returns before anything is stored or reported.
        FileDownload task = tasks.get(key);
        if (task == null) {
            return;
        } else {
            taskStore.putDownload(task);
        }

        if (listener == null) {
            return;
        }

        listener.onStateChanged(task.mFileProperty, 1);

    }

    /**
     * Only reports code 3 for the task; the task itself is not changed.
     */
    public void notifyWaiting(String key) {
        if (listener == null) {
            return;
        }
        FileDownload fileDownload = tasks.get(key);
        if (fileDownload == null) {
            return;
        }
        listener.onStateChanged(fileDownload.mFileProperty, 3);
    }

    /**
     * 取消任务
     *
     * @param key
     * @return
     */
    public synchronized FileDownload cancel(String key) {
        return cancel(true, key);
    }

    /**
     * 取消任务
     *
     * @param key
     * @return
     */
    public synchronized FileDownload cancel(boolean notify, String key) {

        if (StringUtil.isEmpty(key)) {
            return null;
        }

        // The cancelled task stays in tasks and in the store; only its temporary file is deleted,
        // and with notify set the listener gets code 5 then 4.
        if (!tasks.isEmpty() && tasks.containsKey(key)) {
            FileDownload task = tasks.get(key);
            task.cancel();
            // 删除文件
            FILE.delete(task.mFileProperty.progress.tmpFilePath);

            if (notify) {
                notifyListeners(task.mFileProperty);
            }

            return task;
        }
        return null;
    }

    /**
     * 取消任务，并可从任务列表和数据库中移除
     *
     * @param key
     * @param remove
     * @return
     */
    public synchronized FileDownload cancel(String key, boolean remove) {
        return cancel(key, remove, true);
    }

    /**
     * 取消任务，并可从任务列表和数据库中移除
     *
     * @param key
     * @param remove
     * @param notify
     * @return
     */
    public synchronized FileDownload cancel(String key, boolean remove, boolean notify) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        // Any NullPointerException while cancelling or removing yields null instead of
        // propagating; with remove set, the store record and map entry are deleted even when no
        // task existed for key.
        try {
            FileDownload task = cancel(notify, key);
            if (remove) {
                taskStore.deleteByPath(key);
                tasks.remove(key);
            }
            return task;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 开始下载
     *
     * @param key 任务key，一般是下载文件的全路径
     * @return
     */
    public synchronized FileDownload start(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        if (tasks.isEmpty() || !tasks.containsKey(key)) {
            return null;
        }
        FileDownload task = tasks.get(key);
        // An over-limit type 6 task is marked waiting inside shouldWaitForSlot and null is
        // returned, so callers cannot tell this case from a missing key.
        if (shouldWaitForSlot(task)) {
            return null;
        }
        // A task whose download info is already at status 1 is returned without calling start
        // again.
        if (task.mDownloadInfo.status != 1) {
            task.start();
        }
        return task;
    }

    /**
     * 开始下载所有开启自动下载且文件不存在的APK任务
     */
    public synchronized void startAutoApk() {

        if (tasks.isEmpty()) {
            return;
        }

        // Each type 6 task whose save file is absent and whose silent flag is set goes through
        // start, so once MAX_APK_TASKS are at status 1 the remaining ones are marked waiting
        // instead of started.
        for (Map.Entry<String, FileDownload> item : tasks.entrySet()) {
            FileDownload task = item.getValue();

            if (task.mFileProperty.type == 6) {
                boolean isExistzip = FILE.isExist(task.mFileProperty.getSavePath());
                boolean isExist_apk = task.mFileProperty.silent;
                if (!(isExistzip) && isExist_apk) {
                    start(task.mFileProperty.progress.filePath);
                }
            }
        }
    }

    /**
     * 获取当前阅读配置所用字体的下载信息
     */
    public synchronized DownloadTask getCurrentFontInfo(int type) {

        if (tasks.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, FileDownload> item : tasks.entrySet()) {
            FileDownload task = item.getValue();

            if (task.mFileProperty.type == type) {
                // The first task of the given type whose name equals the current read config's
                // font family is returned; a task of that type with a null name throws here.
                if (task.mFileProperty.name.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)) {
                    return task.mFileProperty;
                }

            }
        }

        return null;
    }

    public void onChangeStatus(String key) {
        FileDownload fileDownload = tasks.get(key);
        if (fileDownload == null) {
            return;
        }
        if (fileDownload.mDownloadInfo != null && fileDownload.mFileProperty != null) {
            // The broadcast goes out whenever both info objects exist, but putDownload and the
            // code 4 report run only when a listener is set, because the null check below returns
            // first.
            Intent intent = new Intent("action_plugin_download");
            intent.putExtra("pluginId", fileDownload.mFileProperty.pluginId);
            DownloadInfo2 info = fileDownload.mDownloadInfo;
            if (info != null) {
                intent.putExtra("downloadProgress", info.progress);
                intent.putExtra("downloadSize", fileDownload.mDownloadInfo.status);
                intent.putExtra("totalSize", fileDownload.mDownloadInfo.totalSize);
                intent.putExtra("status", fileDownload.mDownloadInfo.status);
            }
            ActionManager.sendBroadcast(intent);
        }
        if (listener == null) {
            return;
        }
        taskStore.putDownload(fileDownload);
        listener.onStateChanged(fileDownload.mFileProperty, 4);
    }

    /**
     * Same effect as persistTask: saves through saveDownload when the key exists and the store is
     * set.
     */
    public void saveTask(String key) {
        FileDownload fileDownload = tasks.get(key);
        if (fileDownload == null) {
            return;
        }
        if (taskStore != null) {
            taskStore.saveDownload(fileDownload);
        }
    }

    public void persistTask(String key) {
        FileDownload task = tasks.get(key);
        if (task == null) {
            return;
        }

        if (taskStore != null) {
            taskStore.saveDownload(task);
        }
    }

    /**
     * 设置监听
     *
     * @param listener
     */
    public synchronized void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 设置默认监听
     */
    public synchronized void setDefaultDownloadListener() {
        this.listener = new PluginDownloadHandler();
    }

    /**
     * 检查当前同时有多少个APK任务在下载
     *
     * @return
     */
    public synchronized int getRunAPKTaskCount() {
        if (tasks == null) {
            return 0;
        }

        int ret = 0;
        // Counts type 6 tasks whose mDownloadInfo status is 1, skipping entries with missing info,
        // whereas shouldWaitForSlot reads mFileProperty.progress.status instead.
        Iterator<String> iterator = tasks.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            FileDownload task = getTask(key);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null) {
                if (task.mFileProperty.type == 6 && task.mDownloadInfo.status == 1) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * 获取所有下载任务
     *
     * @return
     */
    public synchronized ArrayList<FileDownload> getTasks() {
        // Returns null, not an empty list, when there are no tasks; otherwise a new list of the
        // values in insertion order, sharing the FileDownload objects with the map.
        if (tasks.isEmpty()) {
            return null;
        }

        ArrayList<FileDownload> ret = new ArrayList<FileDownload>();

        Iterator<FileDownload> i = tasks.values().iterator();
        while (i.hasNext()) {
            ret.add(i.next());
        }

        return ret;
    }

    /**
     * 根据任务状态，获得ArrayList
     *
     * @param status
     * @return 筛选后的结果
     */
    private ArrayList<FileDownload> filterByStatus(int status) {
        if (tasks.isEmpty()) {
            return null;
        }

        ArrayList<FileDownload> ret = new ArrayList<>();

        Iterator<FileDownload> i = tasks.values().iterator();
        while (i.hasNext()) {
            FileDownload task = i.next();
            // Matches on mDownloadInfo.status, so a task with null mDownloadInfo throws here.
            if (task.mDownloadInfo.status == status) {
                ret.add(task);
            }
        }
        return ret;
    }

    /**
     * 获取所有指定状态的任务列表
     *
     * @return
     */
    public synchronized ArrayList<FileDownload> getTasks(int taskState) {
        return filterByStatus(taskState);
    }

    /**
     * 获取所有指定类型和状态的任务列表
     */
    public synchronized ArrayList<DownloadTask> getTasks(int taskstatus, int type) {

        if (tasks.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> it = tasks.entrySet().iterator();

        ArrayList<DownloadTask> ret = new ArrayList<DownloadTask>();
        while (it.hasNext()) {
            FileDownload t = it.next().getValue();
            // Filters on the property's progress status rather than mDownloadInfo, and returns the
            // DownloadTask properties instead of the FileDownload wrappers.
            if (t.mFileProperty.type == type && t.mFileProperty.progress.status == taskstatus) {
                ret.add(t.mFileProperty);
            }
        }
        return ret;
    }

    /**
     * 检查下载任务队列中是否存在该文件的下载任务
     */
    public synchronized FileDownload getTask(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        if (tasks.isEmpty() || !tasks.containsKey(key)) {
            return null;
        }

        return tasks.get(key);
    }

    /**
     * 获取指定类型的下载文件属性列表
     */
    public synchronized ArrayList<DownloadTask> getFilePropertys(int type) {

        if (tasks.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> it = tasks.entrySet().iterator();

        ArrayList<DownloadTask> ret = new ArrayList<DownloadTask>();
        while (it.hasNext()) {
            FileDownload t = it.next().getValue();
            if (t.mFileProperty.type == type) {
                ret.add(t.mFileProperty);
            }
        }

        return ret;
    }

    /**
     * 根据key获取下载文件属性
     */
    public synchronized DownloadTask getProperty(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        if (tasks.isEmpty() || !tasks.containsKey(key)) {
            return null;
        }
        return tasks.get(key).mFileProperty;
    }

    /**
     * 获取开启自动下载的任务列表
     *
     * @param type
     * @return
     */
    public synchronized ArrayList<DownloadTask> getFileAutoDownloadPropertys(int type) {

        if (tasks.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> it = tasks.entrySet().iterator();

        ArrayList<DownloadTask> ret = new ArrayList<DownloadTask>();
        while (it.hasNext()) {
            FileDownload t = it.next().getValue();
            // Together with getFileNoneAutoDownloadPropertys this splits one type by the silent
            // flag: each task of that type lands in exactly one of the two lists.
            if (t.mFileProperty.type == type && t.mFileProperty.silent) {
                ret.add(t.mFileProperty);
            }
        }

        return ret;
    }

    /**
     * 获取关闭自动下载的任务列表
     *
     * @param type
     * @return
     */
    public synchronized ArrayList<DownloadTask> getFileNoneAutoDownloadPropertys(int type) {

        if (tasks.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> it = tasks.entrySet().iterator();
        ArrayList<DownloadTask> ret = new ArrayList<>();
        while (it.hasNext()) {
            FileDownload t = it.next().getValue();
            if (t.mFileProperty.type == type && !t.mFileProperty.silent) {
                ret.add(t.mFileProperty);
            }
        }
        return ret;
    }

    /**
     * 通知下载管理器内部的任务状态变化
     *
     * @param fileProperty 任务相关属性
     */
    private void notifyListeners(DownloadTask fileProperty) {
        // Code 5 is always sent before code 4 for the same property, and nothing is sent for a
        // null property.
        if (listener != null && fileProperty != null) {
            listener.onStateChanged(fileProperty, 5);
            listener.onStateChanged(fileProperty, 4);
        }
    }

    /**
     * 是否需要等待下载
     *
     * @param fileDownload
     * @return
     */

    private boolean shouldWaitForSlot(FileDownload fileDownload) {
        // Non-type-6 tasks never wait. For type 6, other type 6 tasks with property status 1 are
        // counted, excluding this one: with three such others the third match calls waiting() and
        // returns true, while two leave it free to start.
        if (fileDownload.mFileProperty == null || fileDownload.mFileProperty.type != 6) {
            return false;
        }
        int apkCount = 0;
        for (Map.Entry<String, FileDownload> item : tasks.entrySet()) {
            FileDownload task = item.getValue();
            if (task != fileDownload && task.mFileProperty.type == 6
                    && task.mFileProperty.progress.status == 1) {
                apkCount++;
                if (apkCount >= MAX_APK_TASKS) {
                    fileDownload.waiting();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 开始下载等待中的APK任务，直到达到 MAX_APK_TASKS 个
     */
    public synchronized void startAPKWaitingTask() {
        // count starts from the running total, so with one type 6 task at status 1, at most two
        // status 3 type 6 tasks are started, in map insertion order.
        int count = getRunAPKTaskCount();
        if (count >= MAX_APK_TASKS) {
            return;
        }

        if (tasks == null) {
            return;
        }

        Iterator<String> iterator = tasks.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            FileDownload task = getTask(key);

            if (task == null || task.mDownloadInfo == null || task.mFileProperty == null) {
                continue;
            }
            if (task.mFileProperty.type == 6 && task.mDownloadInfo.status == 3) {
                // task.start() is called directly and bypasses shouldWaitForSlot, so count alone
                // keeps the total at MAX_APK_TASKS.
                task.start();
                count++;
                if (count >= MAX_APK_TASKS) {
                    return;
                }
            }
        }
    }
}
