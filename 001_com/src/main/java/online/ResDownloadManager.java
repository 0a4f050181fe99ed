package online;

import app.valvivio.ValviVioTask;
import app.valvivio.ValviVioTaskManager;

import callback.DownloadCallback;

/**
 * Fetches the shared resource files of serialized books. A request for a resource that is
 * already being fetched joins that download instead of starting another one.
 */
public final class ResDownloadManager {

    private static final ResDownloadManager INSTANCE = new ResDownloadManager();

    private ResDownloadManager() {
    }

    public static ResDownloadManager getInstance() {
        return INSTANCE;
    }

    public void download(ValviVioTask task, DownloadCallback callback) {
        if (task == null) {
            return;
        }
        task.addCallback(callback);
        ValviVioTaskManager.getInstance().addTask(task);
    }
}
