/*
 * Callback pair that reports an alarm task's outcome, success or failure, to its owner.
 */
package app.alarm;

public interface AlarmCallback {
    void onTaskSuccess(int taskID, int interval, String version, String fileName, String data);
    void onTaskFailed(int taskID, String version, String fileName, String oldData, String flag);
}
