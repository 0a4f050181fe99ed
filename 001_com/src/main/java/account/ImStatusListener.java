/*
 * Callback interface reporting an operation's start and then its result.
 */
package account;

/**
 * 通用操作结果回调。
 * */
public interface ImStatusListener {
    void onStart();

    void onResult(boolean success, int errorCode, String message);
}
