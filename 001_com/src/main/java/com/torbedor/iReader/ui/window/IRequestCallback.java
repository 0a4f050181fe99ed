package com.torbedor.iReader.ui.window;

/**
 * The result of a request made by a presenter or task: the value, or a code and message.
 */
public interface IRequestCallback<T> {

    void onSuccess(T result);

    void onFailed(int code, String msg);
}
