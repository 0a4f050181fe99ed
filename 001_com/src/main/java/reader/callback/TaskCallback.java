/*
 * A callback interface with no-argument hooks for a task's start, error and success.
 */
package reader.callback;

/**
 * 任务回调接口
 *
 */
public interface TaskCallback
{
    void onStart();

    void onError();

    void onSuccess();
}
