package com.torbedor.iReader.core.valviVio.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The advertising link an order may carry: where it leads and the text of its button.
 */
public class AdInfo implements Parcelable {
    @JSONField(name = "Url")
    public String mUrl;

    @JSONField(name = "Desc")
    public String mDesc;

    public AdInfo() {
    }

    public AdInfo(Parcel in) {
        this.mUrl = in.readString();
        this.mDesc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUrl);
        dest.writeString(this.mDesc);
    }

    public static final Parcelable.Creator<AdInfo> CREATOR = new Parcelable.Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            return new AdInfo(source);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
