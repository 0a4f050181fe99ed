package task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;

import callback.CallbackTask;
import callback.DownloadCallback;

/**
 * Runs a batch of tasks, one after another (the default) or all at once after
 * setSequential(false). The batch starts on the main thread right after the call that added the
 * first task, so the order and the finish callback can still be set in that call. When every task
 * has reported, successful or not, the queue empties and FinishCallback.onFinish runs; the same
 * queue can then take the next batch. All methods are meant for the main thread.
 */
public class TaskQueue {

    public interface FinishCallback {
        void onFinish();

        void onCancel();
    }

    private final ArrayList<TaskBase> tasks = new ArrayList<>();
    private final HashSet<TaskBase> doneTasks = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sequential = true;
    private boolean started;
    private boolean startPosted;
    private int nextIndex;
    private FinishCallback finishCallback;

    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            startPosted = false;
            start();
        }
    };

    private final DownloadCallback taskCallback = new DownloadCallback() {
        @Override
        public void update(CallbackTask task, boolean success, Object data) {
            onTaskDone((TaskBase) task);
        }
    };

    public void add(TaskBase task) {
        if (task == null) {
            return;
        }
        tasks.add(task);
        task.addCallback(taskCallback);
        if (started) {
            // A running parallel batch takes the new task at once; a sequential one reaches it in
            // turn.
            if (!sequential && nextIndex == tasks.size() - 1) {
                nextIndex = tasks.size();
                task.execute();
            }
        } else if (!startPosted) {
            startPosted = true;
            handler.post(startRunnable);
        }
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public void setFinishCallback(FinishCallback callback) {
        this.finishCallback = callback;
    }

    /**
     * Cancels every task that has not reported yet and empties the queue. The tasks are detached
     * first, so their cancel results do not count as a finished batch.
     */
    public void cancel() {
        handler.removeCallbacks(startRunnable);
        startPosted = false;
        ArrayList<TaskBase> pending = new ArrayList<>();
        for (TaskBase task : tasks) {
            task.removeCallback(taskCallback);
            if (!doneTasks.contains(task)) {
                pending.add(task);
            }
        }
        boolean hadTasks = !tasks.isEmpty();
        reset();
        for (TaskBase task : pending) {
            task.cancel();
        }
        if (hadTasks && finishCallback != null) {
            finishCallback.onCancel();
        }
    }

    private void start() {
        if (started || tasks.isEmpty()) {
            return;
        }
        started = true;
        if (sequential) {
            runNext();
        } else {
            // Tasks may report synchronously while this loop runs; the size is read each time.
            while (nextIndex < tasks.size()) {
                tasks.get(nextIndex++).execute();
            }
        }
    }

    private void runNext() {
        if (nextIndex < tasks.size()) {
            tasks.get(nextIndex++).execute();
        }
    }

    private void onTaskDone(TaskBase task) {
        if (!tasks.contains(task) || !doneTasks.add(task)) {
            return;
        }
        task.removeCallback(taskCallback);
        if (doneTasks.size() >= tasks.size()) {
            reset();
            if (finishCallback != null) {
                finishCallback.onFinish();
            }
        } else if (sequential) {
            runNext();
        }
    }

    private void reset() {
        tasks.clear();
        doneTasks.clear();
        nextIndex = 0;
        started = false;
    }
}
