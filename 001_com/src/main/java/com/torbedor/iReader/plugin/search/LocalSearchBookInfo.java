package com.torbedor.iReader.plugin.search;

/**
 * A shelf book as the search plugin sees it. mDownloadStatus uses 1 running, 2 paused, 3 waiting
 * and 4 for a book that is complete on the device; mDownloadPercent runs from 0 to 1.
 */
public class LocalSearchBookInfo {
    public long mID;
    public String mBookName;
    public String mBookPath;
    public String mCoverPath;
    public String mBookAuth;
    public int mType;
    public int mBookId;
    public float mDownloadPercent;
    public int mDownloadStatus;
}
