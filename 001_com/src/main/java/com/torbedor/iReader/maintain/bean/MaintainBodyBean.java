/*
 * Carries the single isMaintain value from a response body, named for fastjson by JSONField, and
 * parcels it as one int. writeToParcel and the Parcel constructor each handle only that int, so
 * any field added needs a matching write and read in the same order.
 */
package com.torbedor.iReader.maintain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class MaintainBodyBean implements Parcelable {

    @JSONField(name = "isMaintain")
    public int isMaintain;

    public MaintainBodyBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMaintain);
    }

    public MaintainBodyBean(Parcel in) {
        isMaintain = in.readInt();
    }

    public static final Creator<MaintainBodyBean> CREATOR = new Creator<MaintainBodyBean>() {
        @Override
        public MaintainBodyBean createFromParcel(Parcel in) {
            return new MaintainBodyBean(in);
        }

        @Override
        public MaintainBodyBean[] newArray(int size) {
            return new MaintainBodyBean[size];
        }
    };
}
