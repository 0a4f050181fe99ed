package com.torbedor.net.netHelper;

/**
 * The result of a NetHelper request, on the main thread. T is the type the body is mapped to
 * (String for the raw body).
 */
public interface IRequestCallback<T> {

    /**
     * @param isCache true when the result comes from the cached answer
     */
    void onSuccess(T result, boolean isCache);

    void onFailed(NetException exception);
}
