package com.torbedor.iReader.core.valviVio.bean;

/**
 * Why a DRM token request failed: the server's code and message for the book and chapter, with
 * the message type and the account status the server reported.
 */
public class DrmResultInfo {
    public int code;
    public String msg;
    public int bookId;
    public int chapterId;
    public int msgType;
    public int mStatus;

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.mStatus = status;
    }

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int msgType, int status) {
        this(code, msg, bookId, chapterId, status);
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return "DrmResultInfo{code=" + code + ", msg='" + msg + "', bookId=" + bookId + ", chapterId=" + chapterId
                + ", msgType=" + msgType + ", status=" + mStatus + '}';
    }
}
