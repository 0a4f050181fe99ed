package app.valvivio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import callback.CallbackTask;
import callback.DownloadCallback;

/**
 * Schedules the chapter, fee and DRM tasks. Every task it holds is kept under its task key until
 * it reports, so it can be found, joined or cancelled by key.
 * <ul>
 * <li>Main queue: tasks run one after another, in the order queued. runTask and startTask run a
 * task at once, beside whatever is running, and make it the current task (the one a progress
 * dialog waits for).</li>
 * <li>Cache queue: background prefetch of later chapters, one task at a time, independent of the
 * main queue.</li>
 * </ul>
 * A task added under a key that is already held is not run twice: its callbacks move to the held
 * task. Callbacks arrive on the main thread, where the managers are used.
 */
public final class ValviVioTaskManager {

    private final HashMap<String, ValviVioTask> tasks = new HashMap<>();
    private final LinkedList<ValviVioTask> queue = new LinkedList<>();
    private final ArrayList<ValviVioTask> running = new ArrayList<>();
    private final LinkedList<ValviVioTask> cacheQueue = new LinkedList<>();
    private ValviVioTask cacheRunning;
    private ValviVioTask currentTask;
    private final ArrayList<DownloadCallback> waiters = new ArrayList<>();
    private boolean waitFailed;
    private int nextCacheMaxNum;

    private final DownloadCallback doneCallback = new DownloadCallback() {
        @Override
        public void update(CallbackTask task, boolean success, Object data) {
            onTaskDone((ValviVioTask) task, success);
        }
    };

    private ValviVioTaskManager() {
    }

    public static ValviVioTaskManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ValviVioTaskManager INSTANCE = new ValviVioTaskManager();
    }

    /**
     * Queues the task on the main queue, unless a task with the same key is already held.
     */
    public synchronized void addTask(ValviVioTask task) {
        if (task == null || join(task)) {
            return;
        }
        track(task);
        queue.add(task);
        schedule();
    }

    /**
     * Queues the task for background prefetch, unless a task with the same key is already held.
     */
    public synchronized void addCacheTask(ValviVioTask task) {
        if (task == null || join(task)) {
            return;
        }
        track(task);
        cacheQueue.add(task);
        scheduleCache();
    }

    /**
     * Puts the task at the end of the main queue, to be executed (again) in its turn. A task that
     * is running and enqueues itself gives up its place among the running tasks until then.
     */
    public synchronized void enqueueTask(ValviVioTask task) {
        if (task == null) {
            return;
        }
        track(task);
        running.remove(task);
        if (currentTask == task) {
            currentTask = null;
        }
        if (!queue.contains(task)) {
            queue.add(task);
        }
        if (task.status != ValviVioTask.STATUS_RUNNING) {
            schedule();
        }
    }

    /**
     * Executes the task now as the current task; the callback gets its result.
     */
    public synchronized void runTask(ValviVioTask task, DownloadCallback callback) {
        if (task == null) {
            return;
        }
        task.addCallback(callback);
        startTask(task);
    }

    public synchronized void startTask(ValviVioTask task) {
        if (task == null) {
            return;
        }
        track(task);
        queue.remove(task);
        cacheQueue.remove(task);
        start(task);
    }

    /**
     * For a task that ends its work without finishing itself: it is dropped like a finished one.
     */
    public synchronized void onTaskSucceeded(ValviVioTask task) {
        onTaskDone(task, true);
    }

    public synchronized void onTaskFailed(ValviVioTask task) {
        onTaskDone(task, false);
    }

    public synchronized ValviVioTask findTask(String taskKey) {
        if (taskKey == null) {
            return null;
        }
        return tasks.get(taskKey);
    }

    public synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            cancel(currentTask);
        }
    }

    public synchronized void cancelTask(String taskKey) {
        ValviVioTask task = findTask(taskKey);
        if (task != null) {
            cancel(task);
        }
    }

    /**
     * Forgets the task held under this key without stopping it: it can no longer be found or
     * joined, and a task of the same key may start beside it.
     */
    public synchronized void removeTask(String taskKey) {
        ValviVioTask task = findTask(taskKey);
        if (task != null) {
            untrack(task);
            schedule();
            scheduleCache();
        }
    }

    /**
     * Starts what is queued and calls back once the main queue has run empty: with true when every
     * task that ended in the meantime succeeded. With nothing to wait for, it calls back at once.
     */
    public synchronized void waitForTasks(DownloadCallback callback) {
        if (callback == null) {
            return;
        }
        if (running.isEmpty() && queue.isEmpty()) {
            callback.update(null, true, null);
            return;
        }
        if (waiters.isEmpty()) {
            waitFailed = false;
        }
        waiters.add(callback);
        schedule();
    }

    public synchronized void setNextCacheMaxNum(int num) {
        nextCacheMaxNum = num;
    }

    public synchronized int getNextCacheMaxNum() {
        return nextCacheMaxNum;
    }

    /**
     * Moves the callbacks of a task to the held task with the same key. Returns false when no
     * other task holds the key.
     */
    private boolean join(ValviVioTask task) {
        ValviVioTask held = tasks.get(task.getTaskKey());
        if (held == null || held == task) {
            return false;
        }
        for (DownloadCallback callback : task.callbacks) {
            held.addCallback(callback);
        }
        return true;
    }

    private void track(ValviVioTask task) {
        tasks.put(task.getTaskKey(), task);
        task.addCallback(doneCallback);
    }

    private void untrack(ValviVioTask task) {
        String key = task.getTaskKey();
        if (tasks.get(key) == task) {
            tasks.remove(key);
        }
        task.removeCallback(doneCallback);
        running.remove(task);
        queue.remove(task);
        cacheQueue.remove(task);
        if (currentTask == task) {
            currentTask = null;
        }
        if (cacheRunning == task) {
            cacheRunning = null;
        }
    }

    private void start(ValviVioTask task) {
        if (!running.contains(task)) {
            running.add(task);
        }
        currentTask = task;
        task.execute();
    }

    private void schedule() {
        if (running.isEmpty() && !queue.isEmpty()) {
            start(queue.poll());
        }
        if (running.isEmpty() && queue.isEmpty() && !waiters.isEmpty()) {
            ArrayList<DownloadCallback> done = new ArrayList<>(waiters);
            waiters.clear();
            for (DownloadCallback waiter : done) {
                waiter.update(null, !waitFailed, null);
            }
        }
    }

    private void scheduleCache() {
        if (cacheRunning == null && !cacheQueue.isEmpty()) {
            cacheRunning = cacheQueue.poll();
            cacheRunning.execute();
        }
    }

    /**
     * Drops the task, held or not, and cancels it.
     */
    synchronized void cancel(ValviVioTask task) {
        untrack(task);
        task.cancel();
        waitFailed = true;
        schedule();
        scheduleCache();
    }

    private synchronized void onTaskDone(ValviVioTask task, boolean success) {
        if (task == null) {
            return;
        }
        untrack(task);
        if (!success) {
            waitFailed = true;
        }
        schedule();
        scheduleCache();
    }
}
