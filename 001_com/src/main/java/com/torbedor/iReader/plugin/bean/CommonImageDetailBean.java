package com.torbedor.iReader.plugin.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture handed to the image preview page (PluginRely.jumpImgPreview), which gets it and its
 * list in the page's bundle.
 */
public class CommonImageDetailBean implements Parcelable {

    public String url;

    public CommonImageDetailBean() {
    }

    protected CommonImageDetailBean(Parcel in) {
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonImageDetailBean> CREATOR = new Creator<CommonImageDetailBean>() {
        @Override
        public CommonImageDetailBean createFromParcel(Parcel in) {
            return new CommonImageDetailBean(in);
        }

        @Override
        public CommonImageDetailBean[] newArray(int size) {
            return new CommonImageDetailBean[size];
        }
    };
}
