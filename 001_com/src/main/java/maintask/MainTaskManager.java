package maintask;

import com.torbedor.iReader.task.TaskMgr;

import app.db.TaskManager;

import feature.FeatureRecord;

/**
 * Runs the main process's feature-task records (TaskMgr): while started, new records wait in
 * TaskMgr's queue instead of being written one by one; refresh() writes the waiting ones to
 * task.db.
 */
public class MainTaskManager {
    public static final MainTaskManager INSTANCE = new MainTaskManager();

    public static MainTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens task.db for the records.
     */
    public void init() {
        TaskManager.getInstance().init();
    }

    public void start() {
        TaskMgr.getInstance().queueEnabled = true;
    }

    public void stop() {
        TaskMgr.getInstance().queueEnabled = false;
    }

    public void refresh() {
        TaskMgr taskMgr = TaskMgr.getInstance();
        while (true) {
            FeatureRecord record;
            synchronized (taskMgr.taskQueue) {
                record = taskMgr.taskQueue.poll();
            }
            if (record == null) {
                return;
            }
            TaskManager.getInstance().upsertFeature(record);
        }
    }
}
