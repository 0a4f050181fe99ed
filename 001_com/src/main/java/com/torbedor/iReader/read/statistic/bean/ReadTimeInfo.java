package com.torbedor.iReader.read.statistic.bean;

// 用户书籍每日阅读时长
public class ReadTimeInfo {

    /**
     * Holds -1 until the row id is read from the database.
     */
    public long mId = -1;
    public String mUserName;
    public int mType;
    public int mBookId;
    public String mFormatDate; // 阅读日期
    public String mData;       // 阅读时长数据

    public ReadTimeInfo() {
    }
}
