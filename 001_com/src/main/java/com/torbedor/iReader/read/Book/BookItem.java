/*
 * Holds the record for one book on the shelf: its file, reading progress, download, cloud and
 * ordering state, plus resource, DRM and cover details. The file-name constructor derives the
 * display name from the path, and the pinyin getters fill their fields from mName on first use and
 * cache the result. mAutoOrder is a bit set tested against the AUTO_ORDER_* constants, and toJson
 * serialises the whole object through JsonMapper.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import java.util.Calendar;

import app.util.JsonMapper;

public class BookItem {

    public static final int AUTO_ORDER_NONE = 0;
    public static final int AUTO_ORDER_SELF_PAY = 1;
    public static final int AUTO_ORDER_COMPANY_PAY = 1 << 1;
    /**
     * Covers the two low bits, so the value is 3.
     */
    public static final int AUTO_ORDER_MASK = (1 << 2) - 1;

    public float mReadPercent;
    public int mReadZoom;
    public int mReadTotalTime;
    public long mLastDate;
    public int mBookID;
    public int mType;
    public int mBookOverStatus;
    public int mDownStatus;
    public int mDownTotalSize;
    public String mDownUrl;
    public String mPublisher;
    public boolean mIsUserDefCover;
    public int mShelfOrderWeight;
    public String mLastRestoreDate;
    public String mLastUploadDate;
    public long mLastUpdateDate;
    public int mNewChapCount;
    public float mReadOffsetX;
    public float mReadOffsetY;
    public int mResourceType;
    public int mResourceVersion;
    public int mResourceId;
    public String mResourceName;
    public long mReadTime;
    public String mCharset;
    public String mFile;
    public String mPicUrl;
    public String mCoverPath;
    public int mChapterTotalCount;
    public String mLastPageTitle;
    public String mAuthor;
    public String mName;
    public String mPinYin;
    public String mPinYinAll;
    public String mDRMToken;
    public String mISBN;
    public long mID;
    public String mClass = "书架";
    public int mBookNoteNum = 0;
    public int mBookMarkNum = 0;
    public int mBookCloudStatus = 0;
    public boolean mShelfHide;
    public boolean mIsDeleteable;
    public String mReadSumary;
    public String mReadPosition;
    public String mTags;
    @VersionCode(10500)
    public int mFeeUnit;
    @VersionCode(10700)
    public int mFolderId;
    public int mAutoOrder;// 是否自动订购中

    public BookItem() {
    }

    /**
     * mID starts at -1. fileName must not be null, because setFileName calls lastIndexOf on it.
     */
    public BookItem(String fileName) {
        mID = -1;
        setFileName(fileName);
    }

    /**
     * An empty string counts as missing, just like null. The computed value is stored, so later
     * calls skip the native lookup. If mName is null, mPinYin is left as it was.
     */
    public String getPinYin() {
        if (mPinYin == null || mPinYin.equals("")) {
            LOG.I("LOG", "getPinYin:" + mPinYin);
            if (mName != null) {
                mPinYin = core.getPinYinStr(mName);
            }
        }
        return mPinYin;
    }

    /**
     * Any exception from the lookup is swallowed, so the method then returns the previous value,
     * which may be null or empty.
     */
    public String getPinYinALL() {
        try {
            if (mPinYinAll == null || mPinYinAll.equals("")) {
                mPinYinAll = SearchLocalBookUtil.getPinYin(mName);
            }
        } catch (Exception e) {
        }
        return mPinYinAll;
    }

    /**
     * True when either auto-order bit is set. For example, 1, 2 and 3 give true, while 4 has only
     * bits outside the mask and gives false.
     */
    public boolean isAutoOrder() {
        return (mAutoOrder & AUTO_ORDER_MASK) != AUTO_ORDER_NONE;
    }

    public boolean isEnd() {
        return mBookOverStatus == 1;
    }

    /**
     * Keeps only the text between the first 《 and the last 》 when both are present in that order.
     * For example, "x《Dune》y" gives "Dune", and a name with no brackets comes back unchanged.
     */
    public String replaceBookTitle(String bookName) {
        int start = bookName.indexOf("《");
        int end = bookName.lastIndexOf("》");
        if (start != -1 && end != -1 && start < end) {
            if (start + 1 <= bookName.length()) {
                bookName = bookName.substring(start + 1, end);
            }
        }
        return bookName;
    }


    /**
     * Takes the text after the last '/', drops everything from the last '.', then applies
     * replaceBookTitle. For example, "/sd/《Dune》v1.txt" becomes "《Dune》v1" and then "Dune".
     */
    public void setFileName(String fileName) {
        mFile = fileName;
        int pos = mFile.lastIndexOf('/');
        if (-1 != pos) {
            mName = mFile.substring(pos + 1, mFile.length());
        } else {
            mName = mFile;
        }
        pos = mName.lastIndexOf(".");
        if (-1 != pos) {
            mName = mName.substring(0, pos);
        }

        mName = replaceBookTitle(mName);
    }


    /**
     * Stores the current time as epoch milliseconds.
     */
    public final void setLastDate() {
        mLastDate = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isMagazine() {
        return false;
    }

    public String toJson() {
        return JsonMapper.toJson(this);
    }
}
