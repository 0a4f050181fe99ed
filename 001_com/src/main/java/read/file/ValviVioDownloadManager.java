/*
 * Keeps a second, key-indexed table of download tasks next to the one the base DownloadManager
 * sets up through initTasks. startTask adds and starts a task only when its key is new, and for a
 * known key only restarts the stored task when it is paused. getTask2 and removeTask2 look up and
 * drop entries by the same key. All three are synchronized and ignore an empty key.
 */
package read.file;

import com.torbedor.iReader.tools.LOG;

import app.download.DownloadManager;
import app.download.DownloadTask;

import java.util.concurrent.ConcurrentHashMap;

import app.util.StringUtil;

public class ValviVioDownloadManager extends DownloadManager {

    /**
     * Map from caller-chosen key to its task; created in the constructor when null, so the null
     * checks in the methods only matter if a caller sets it to null.
     */
    public ConcurrentHashMap<String, DownloadTask> tasks2;

    public ValviVioDownloadManager(){
        super();

        super.initTasks();
        if (tasks2 == null) {
            tasks2 = new ConcurrentHashMap<String, DownloadTask>();
        }
    }

    public synchronized DownloadTask getTask2(String key) {
        if (tasks2 != null && !StringUtil.isEmpty(key)) {
            return tasks2.get(key);
        }
        return null;
    }

    public synchronized void removeTask2(String key) {
        if (tasks2 != null && !StringUtil.isEmpty(key)) {
            tasks2.remove(key);
        }
    }

    /**
     * For a key already present the stored task wins and the passed task is ignored: a task whose
     * status the log calls running or waiting is left alone, a paused one is restarted, and any
     * other status does nothing.
     */
    public synchronized void startTask(String key, DownloadTask task) {
        if (tasks2 != null && !StringUtil.isEmpty(key) && task != null) {
            if (tasks2.containsKey(key)) {
                LOG.D(ValviVioUtils.TAG, "ValviVioDownloadManager startCommonTask  containsKey::" + key);
                DownloadTask t = tasks2.get(key);
                if (t.mDownloadInfo.status == 1
                        || t.mDownloadInfo.status == 3) {
                    LOG.E(ValviVioUtils.TAG,
                            "ValviVioDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::" + t.mDownloadInfo.status);
                } else if (t.mDownloadInfo.status == 2) {
                    LOG.E(ValviVioUtils.TAG,
                            "ValviVioDownloadManager startCommonTask  STATUS_PAUSE::");
                    t.start();
                }
            } else {
                LOG.D(ValviVioUtils.TAG,
                        "ValviVioDownloadManager startCommonTask ::" + key);
                tasks2.put(key, task);
                task.start();

            }
        }
    }

}
