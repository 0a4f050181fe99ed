package scheduler;

import java.util.Timer;
import java.util.TimerTask;

import maintask.MainTaskManager;

/**
 * Background schedule of the main process: every REFRESH_INTERVAL_MS the waiting feature-task
 * records are written out. Started once per process.
 */
public class TaskScheduler {
    public static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;
    public static final TaskScheduler INSTANCE = new TaskScheduler();

    public Timer timer;

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("TaskScheduler", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainTaskManager.getInstance().refresh();
            }
        }, REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS);
    }
}
