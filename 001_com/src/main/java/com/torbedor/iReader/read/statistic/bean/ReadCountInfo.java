package com.torbedor.iReader.read.statistic.bean;

// 用户书籍章节阅读字数
public class ReadCountInfo {

    /**
     * Holds -1 until the row id is read from the database.
     */
    public long mId = -1;
    public String mUserName;
    public int mType;
    public int mBookId;
    public int mChapId;         // 章节ID
    public int mChapWordCount;  // 章节字数
    public String mData;        // 阅读数据

    public ReadCountInfo() {
    }
}
