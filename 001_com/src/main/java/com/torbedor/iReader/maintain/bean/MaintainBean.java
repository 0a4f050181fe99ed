/*
 * Maps a JSON response with code, msg and body onto public fields through fastjson's JSONField
 * names, and can be passed between components as a Parcelable. The Parcel constructor reads code,
 * msg and body in the same order that writeToParcel writes them. body goes through
 * MaintainBodyBean's own Parcelable code.
 */
package com.torbedor.iReader.maintain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class MaintainBean implements Parcelable {

    @JSONField(name = "code")
    public int code;

    @JSONField(name = "msg")
    public String msg;

    @JSONField(name = "body")
    public MaintainBodyBean body;

    public MaintainBean(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        // Uses MaintainBodyBean's class loader to find its CREATOR, and a null body written by
        // writeToParcel reads back as null.
        body = in.readParcelable(MaintainBodyBean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeParcelable(body, flags);
    }

    public static final Creator<MaintainBean> CREATOR = new Creator<MaintainBean>() {
        @Override
        public MaintainBean createFromParcel(Parcel in) {
            return new MaintainBean(in);
        }

        @Override
        public MaintainBean[] newArray(int size) {
            return new MaintainBean[size];
        }
    };

    public MaintainBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
