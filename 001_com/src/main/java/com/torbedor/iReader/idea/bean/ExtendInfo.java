package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a note refers to: the book and chapter it was written on and the quoted text. Parcelable so
 * a Note can carry it.
 */
public class ExtendInfo implements Parcelable {

    public int book_id;
    public int chapter_id;
    public String summary;

    public ExtendInfo() {
    }

    public ExtendInfo(Parcel in) {
        this.book_id = in.readInt();
        this.chapter_id = in.readInt();
        this.summary = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same order as the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.book_id);
        dest.writeInt(this.chapter_id);
        dest.writeString(this.summary);
    }

    public static final Creator<ExtendInfo> CREATOR = new Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel source) {
            return new ExtendInfo(source);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };
}
