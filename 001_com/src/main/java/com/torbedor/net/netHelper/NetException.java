/*
 * Failure value handed to request callbacks: code and msg describe the error, and isCache marks a
 * failure found while reading cached data. The Throwable constructor leaves code 0, msg null and
 * isCache false.
 */
package com.torbedor.net.netHelper;

import com.torbedor.iReader.reject.VersionCode;

@VersionCode(11200)
public class NetException extends Exception {
    public int code;
    public String msg;
    public boolean isCache;

    public NetException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
        isCache = false;
    }

    public NetException(int code, String msg, boolean isCache) {
        super(msg);
        this.code = code;
        this.msg = msg;
        this.isCache = isCache;
    }

    public NetException(Throwable throwable) {
        super(throwable);
    }
}
