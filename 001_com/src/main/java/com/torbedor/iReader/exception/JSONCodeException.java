package com.torbedor.iReader.exception;

/**
 * A server reply whose "code" is not 0. mCode holds that code and the message holds the reply's
 * "msg" (or a text built from both).
 */
public class JSONCodeException extends Exception {
    public int mCode;

    public JSONCodeException(int code, String msg) {
        super(msg);
        mCode = code;
    }
}
