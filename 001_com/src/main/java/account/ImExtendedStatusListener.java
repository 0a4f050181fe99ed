/*
 * Callback interface reporting an operation's start and a detailed SMS outcome.
 */
package account;

/**
 * 带额外参数的操作结果回调。
 */
public interface ImExtendedStatusListener {
    void onStart();

    void onSmsResult(boolean success, int errorCode, String message
            , int type, int percent, String errorMsg);
}
