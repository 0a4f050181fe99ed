package app.diagnose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the added steps one after another on a background thread. A step canceled before its turn
 * is skipped; once every step of the run has finished (or been marked finished), the callback's
 * onDone is called once.
 */
public class DiagnoseChain {

    public interface Callback {

        void onDone();
    }

    private final List<DiagnoseTask> pending = new ArrayList<DiagnoseTask>();

    private List<DiagnoseTask> running = new ArrayList<DiagnoseTask>();

    private final Set<DiagnoseTask> finished = new HashSet<DiagnoseTask>();

    private Callback callback;

    private boolean done;

    public synchronized DiagnoseChain setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public synchronized DiagnoseChain addTask(DiagnoseTask task) {
        pending.add(task);
        return this;
    }

    /**
     * Runs the steps added since the last start; the chain can be started again afterwards.
     */
    public synchronized void start() {
        final List<DiagnoseTask> tasks = new ArrayList<DiagnoseTask>(pending);
        pending.clear();
        running = tasks;
        finished.clear();
        done = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DiagnoseTask task : tasks) {
                    if (!task.isCancelled()) {
                        task.run();
                    }
                    onTaskFinished(task);
                }
                if (tasks.isEmpty()) {
                    finishEmptyRun(tasks);
                }
            }
        }, "DiagnoseChain").start();
    }

    /**
     * Marks a step of the current run finished; marking it again changes nothing.
     */
    public void onTaskFinished(DiagnoseTask task) {
        Callback doneCallback = null;
        synchronized (this) {
            if (!running.contains(task)) {
                return;
            }
            finished.add(task);
            if (!done && finished.size() == running.size()) {
                done = true;
                doneCallback = callback;
            }
        }
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    private void finishEmptyRun(List<DiagnoseTask> tasks) {
        Callback doneCallback = null;
        synchronized (this) {
            if (running == tasks && !done) {
                done = true;
                doneCallback = callback;
            }
        }
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }
}
