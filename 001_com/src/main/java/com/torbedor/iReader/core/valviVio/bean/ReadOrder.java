/*
 * Combines one read order from the server: an action string with charging, download, ad and
 * chapter-pack details, parsed by fastjson and passed on as a Parcelable. ChargingInfo.fixAutoBuy
 * takes a ReadOrder and updates its chargingInfo after parsing. mChapPackInfo, mPreReadValue and
 * mRequestBookId have no JSONField annotation.
 */
package com.torbedor.iReader.core.valviVio.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ReadOrder implements Parcelable {
    @JSONField(name = "Action")
    public String action;

    @JSONField(name = "Charging")
    public ChargingInfo chargingInfo;

    @JSONField(name = "DownloadInfo")
    public DownloadInfo downloadInfo;

    /**
     * Parceled with the rest.
     */
    public ChapPackFeeInfo mChapPackInfo;

    @JSONField(name = "AdInfo")
    public AdInfo mAdInfo;

    @JSONField(name = "addToBookshelf")
    public boolean mAddToBookshelf;

    public String mPreReadValue;

    public int mRequestBookId;

    public ReadOrder() {

    }

    /**
     * Leaves out mAdInfo, mAddToBookshelf, mPreReadValue and mRequestBookId.
     */
    @Override
    public String toString() {
        return "ReadOrder{" +
                "action='" + action + '\'' +
                ", chargingInfo=" + chargingInfo +
                ", downloadInfo=" + downloadInfo +
                ", mChapPackInfo=" + mChapPackInfo +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable records the class name too, so null nested objects also round-trip. mAdInfo
     * is written after mRequestBookId, and the constructor must read it at that same point.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        dest.writeParcelable(this.chargingInfo, flags);
        dest.writeParcelable(this.downloadInfo, flags);
        dest.writeParcelable(this.mChapPackInfo, flags);
        dest.writeString(this.mPreReadValue);
        dest.writeInt(this.mRequestBookId);
        dest.writeParcelable(this.mAdInfo, flags);
        dest.writeByte(this.mAddToBookshelf ? (byte) 1 : (byte) 0);
    }

    /**
     * Each nested object is read with its own class's loader, in the order writeToParcel wrote
     * them.
     */
    public ReadOrder(Parcel in) {
        this.action = in.readString();
        this.chargingInfo = in.readParcelable(ChargingInfo.class.getClassLoader());
        this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
        this.mChapPackInfo = in.readParcelable(ChapPackFeeInfo.class.getClassLoader());
        this.mPreReadValue = in.readString();
        this.mRequestBookId = in.readInt();
        this.mAdInfo = in.readParcelable(AdInfo.class.getClassLoader());
        this.mAddToBookshelf = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ReadOrder> CREATOR = new Parcelable.Creator<ReadOrder>() {
        @Override
        public ReadOrder createFromParcel(Parcel source) {
            return new ReadOrder(source);
        }

        @Override
        public ReadOrder[] newArray(int size) {
            return new ReadOrder[size];
        }
    };
}
