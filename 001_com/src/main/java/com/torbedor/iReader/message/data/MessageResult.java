package com.torbedor.iReader.message.data;

/**
 * One answer of the message list API: the server's code and message, and the parsed payload.
 * Starts with code -1, so a result never filled in does not read as a success.
 */
public class MessageResult<T> {
    public int code = -1;
    public String msg = "";
    public T data;
}
