package com.torbedor.iReader.batch.model;

import java.io.Serializable;

/**
 * A row of the batch download screens: a book or one of its chapters, with the row's selection
 * state and download state.
 * <ul>
 * <li>mCheckStatus: 0 not selected, 1 selected, 2 cannot be selected (already downloaded or
 * queued).</li>
 * <li>downloadStatus: the download task codes, 4 meaning downloaded and 0 nothing done yet.</li>
 * </ul>
 */
public abstract class DownloadData<T> implements Serializable {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_FINISH = 4;

    public int mCheckStatus;
    public int downloadStatus = STATUS_NONE;
    public boolean mIsAsset;
    public String mSize;

    public abstract int getType();

    public abstract boolean checkEquals(T data);

    public abstract boolean checkEquals(String bookId, int chapterId);

    public boolean checkEquals(int bookId, int chapterId) {
        return checkEquals(String.valueOf(bookId), chapterId);
    }

    public abstract String getBookId();

    public abstract String getBookName();

    public abstract int getChapterId();

    public abstract String getChapterName();

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public void setCheckStatus(int checkStatus) {
        mCheckStatus = checkStatus;
    }

    /**
     * Whether the user already owns this item, so it can be downloaded without buying.
     */
    public boolean isAsset() {
        return mIsAsset;
    }

    public void setAsset(boolean asset) {
        mIsAsset = asset;
    }

    /**
     * Size in bytes, as text.
     */
    public String getFileSize() {
        return mSize;
    }

    public void setDownloaded() {
        downloadStatus = STATUS_FINISH;
    }

    public void setNeedsDownload() {
        downloadStatus = STATUS_NONE;
    }
}
