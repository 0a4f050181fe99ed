package callback;

/**
 * Receives the outcome of a CallbackTask: the task that ended (null when the result did not come
 * from a task), whether it succeeded, and the task's result or failure reason.
 */
public interface DownloadCallback {
    void update(CallbackTask task, boolean success, Object data);
}
