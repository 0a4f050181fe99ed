package task;

import callback.CallbackTask;

/**
 * Life cycle of a task: it waits until execute(), can be paused and resumed, and ends either by
 * finish(succeed, msg), which reports to the callbacks, or by cancel(), which reports nothing by
 * itself. Subclasses call super first and then do their own work.
 */
public abstract class TaskBase extends CallbackTask {

    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_CANCELED = 4;

    public int status = STATUS_WAIT;

    public void execute() {
        status = STATUS_RUNNING;
    }

    public void pause() {
        if (status == STATUS_RUNNING || status == STATUS_WAIT) {
            status = STATUS_PAUSED;
        }
    }

    public void resume() {
        if (status == STATUS_PAUSED || status == STATUS_WAIT) {
            status = STATUS_RUNNING;
        }
    }

    public void cancel() {
        status = STATUS_CANCELED;
    }

    /**
     * Ends the running state without reporting, so late events of the task's own requests or
     * children see it as over. A cancelled task stays cancelled.
     */
    public void stop() {
        if (status != STATUS_CANCELED) {
            status = STATUS_FINISHED;
        }
    }

    public void markFinished() {
        status = STATUS_FINISHED;
    }

    /**
     * Marks the task finished and reports the result to every callback.
     */
    public void finish(boolean succeed, Object msg) {
        markFinished();
        notifyResult(succeed, msg);
    }

    /**
     * Ends the task as failed, with no reason attached.
     */
    public void finish() {
        stop();
        finish(false, null);
    }

    /**
     * Ends the task as succeeded, with no result attached.
     */
    public void succeed() {
        stop();
        finish(true, null);
    }

    /**
     * Called when all of the task's work is done; by default that is a success.
     */
    public void complete() {
        succeed();
    }

    public boolean isRunning() {
        return status == STATUS_RUNNING;
    }

    public boolean isPaused() {
        return status == STATUS_PAUSED;
    }

    public boolean isFinished() {
        return status == STATUS_FINISHED || status == STATUS_CANCELED;
    }

    /**
     * The copy has no callbacks and has not run yet.
     */
    @Override
    public TaskBase clone() throws CloneNotSupportedException {
        TaskBase copy = (TaskBase) super.clone();
        copy.status = STATUS_WAIT;
        return copy;
    }
}
