package com.torbedor.aac.player;

import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * Why AacPlayer failed: the kind of failure and, for DRM-protected data, the decoder's error.
 */
public class AacError {

    public enum ErrorType {
        NET_INTERRUPTION,
        NET_CONNECT_FAIL,
        FILE_NOT_FOUND,
        DRM_INVALID,
        PLAYER_INIT_FAIL,
        DATA_BAD,
        READ_AT_CANCEL
    }

    public ErrorType mErrorType;
    public ZLError mZLError;

    public AacError(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    public AacError(ErrorType errorType, ZLError zlError) {
        this.mErrorType = errorType;
        this.mZLError = zlError;
    }

    @Override
    public String toString() {
        return "AacError{" + mErrorType + (mZLError == null ? "" : ", " + mZLError) + "}";
    }
}
