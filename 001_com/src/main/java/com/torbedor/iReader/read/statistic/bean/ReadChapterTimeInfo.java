/*
 * Holds one user's reading-time record for a book chapter so it can be passed between Android
 * components as a Parcelable.
 */
package com.torbedor.iReader.read.statistic.bean;

import android.os.Parcel;
import android.os.Parcelable;

// 用户书籍阅读时长
public class ReadChapterTimeInfo implements Parcelable {

    public long mId = -1;
    public String mUserName;
    public int mType;
    public int mBookId;
    public int mChapterId;  // 书籍章节ID
    public String mFormatDate; // 书籍 阅读日期
    public String mData;    // 书籍 阅读时长数据

    public ReadChapterTimeInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since a Parcel reads values
        // back by position; the strings may be null.
        dest.writeLong(mId);
        dest.writeString(mUserName);
        dest.writeInt(mType);
        dest.writeInt(mBookId);
        dest.writeInt(mChapterId);
        dest.writeString(mFormatDate);
        dest.writeString(mData);
    }

    /**
     * Reads in the same order writeToParcel wrote: long, string, three ints, two strings.
     */
    public ReadChapterTimeInfo(Parcel in) {
        mId = in.readLong();
        mUserName = in.readString();
        mType = in.readInt();
        mBookId = in.readInt();
        mChapterId = in.readInt();
        mFormatDate = in.readString();
        mData = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild single instances and arrays when unparceling.
     */
    public static final Creator<ReadChapterTimeInfo> CREATOR = new Creator<ReadChapterTimeInfo>() {
        @Override
        public ReadChapterTimeInfo createFromParcel(Parcel in) {
            return new ReadChapterTimeInfo(in);
        }

        @Override
        public ReadChapterTimeInfo[] newArray(int size) {
            return new ReadChapterTimeInfo[size];
        }
    };
}
