/*
 * Holds one inserted image: a display URL, a saved URL, its size, a local file path and a circle
 * id, and moves it across a Parcel. isValid accepts it only when both URLs are present, and
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringUtil;

/**
 * desc 图片插入源数据
 */

public class ImgInsertInfo implements Parcelable {

    /**
     * 圈子id
     */
    public String mCircleId;
    public String showImgurl;
    public String saveImgurl;
    public int width;
    public int height;
    /**
     * 本地的资源路径
     */
    public String mLocalPath;


    public static final Creator<ImgInsertInfo> CREATOR = new Creator<ImgInsertInfo>() {
        @Override
        public ImgInsertInfo createFromParcel(Parcel in) {
            return new ImgInsertInfo(in);
        }

        @Override
        public ImgInsertInfo[] newArray(int size) {
            return new ImgInsertInfo[size];
        }
    };

    /**
     * Width, height, local path and circle id are not checked; an image with only one of the two
     * URLs is invalid.
     */
    public boolean isValid() {
        return !StringUtil.isEmpty(showImgurl) && !StringUtil.isEmpty(saveImgurl);
    }

    public ImgInsertInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order is showImgurl, saveImgurl, width, height, mLocalPath, mCircleId, matched
        // one-for-one by the Parcel constructor.
        dest.writeString(showImgurl);
        dest.writeString(saveImgurl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mLocalPath);
        dest.writeString(mCircleId);
    }

    public ImgInsertInfo(Parcel in) {
        showImgurl = in.readString();
        saveImgurl = in.readString();
        width = in.readInt();
        height = in.readInt();
        mLocalPath = in.readString();
        mCircleId = in.readString();
    }
}
