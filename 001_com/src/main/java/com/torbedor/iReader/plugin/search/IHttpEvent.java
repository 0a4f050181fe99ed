package com.torbedor.iReader.plugin.search;

/**
 * Result of a plugin HTTP request made through PluginRely: the string body on success, or an
 * error code and message.
 */
public interface IHttpEvent {
    void onHttpEventSuccess(Object data);

    void onHttpEventError(int code, String message);
}
