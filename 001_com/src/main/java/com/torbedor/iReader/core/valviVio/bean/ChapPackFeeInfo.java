/*
 * Holds a chapter-pack purchase: fastjson fills it from JSON using the JSONField names, and it
 * travels between components as a Parcelable. orderId, bookDisplayName and feeUnit carry no
 * JSONField annotation. writeToParcel and the Parcel constructor must handle fields in the same
 * order, which differs from the declaration order because payURL and downloadURL come before
 * assetInfo.
 */
package com.torbedor.iReader.core.valviVio.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.reject.VersionCode;

public class ChapPackFeeInfo implements Parcelable {
    public String orderId;
    @JSONField(name = "BookId")
    public int bookId;
    @JSONField(name = "Price")
    public float price;
    /**
     * Filled from the server's "FileName"; the display title is the separate bookDisplayName.
     */
    @JSONField(name = "FileName")
    public String bookName;
    @JSONField(name = "StartIndex")
    public int startIndex;
    @JSONField(name = "EndIndex")
    public int endIndex;
    @JSONField(name = "assetInfo")
    public String assetInfo;
    @JSONField(name = "PayURL")
    public String payURL;
    @JSONField(name = "DownloadURL")
    public String downloadURL;

    public String bookDisplayName;
    @VersionCode(10500)
    public int feeUnit;

    public ChapPackFeeInfo() {
    }

    /**
     * Leaves out bookDisplayName and feeUnit.
     */
    @Override
    public String toString() {
        return "ChapPackFeeInfo{" +
                "orderId='" + orderId + '\'' +
                ", bookId=" + bookId +
                ", price=" + price +
                ", bookName='" + bookName + '\'' +
                ", startIndex=" + startIndex +
                ", endIndex=" + endIndex +
                ", assetInfo=" + assetInfo +
                ", payURL='" + payURL + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added or moved here must move in the same place in the Parcel constructor, or
     * every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderId);
        dest.writeInt(this.bookId);
        dest.writeFloat(this.price);
        dest.writeString(this.bookName);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.endIndex);
        dest.writeString(this.payURL);
        dest.writeString(this.downloadURL);
        dest.writeString(this.assetInfo);
        dest.writeString(bookDisplayName);
        dest.writeInt(this.feeUnit);
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    public ChapPackFeeInfo(Parcel in) {
        this.orderId = in.readString();
        this.bookId = in.readInt();
        this.price = in.readFloat();
        this.bookName = in.readString();
        this.startIndex = in.readInt();
        this.endIndex = in.readInt();
        this.payURL = in.readString();
        this.downloadURL = in.readString();
        this.assetInfo = in.readString();
        this.bookDisplayName = in.readString();
        this.feeUnit = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ChapPackFeeInfo> CREATOR = new Parcelable.Creator<ChapPackFeeInfo>() {
        @Override
        public ChapPackFeeInfo createFromParcel(Parcel source) {
            return new ChapPackFeeInfo(source);
        }

        @Override
        public ChapPackFeeInfo[] newArray(int size) {
            return new ChapPackFeeInfo[size];
        }
    };
}
