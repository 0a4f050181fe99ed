package com.torbedor.iReader.module.idriver.uiLib.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record for one recommended book: id, name, picture URL, extra description, jump link
 * and an extension Bundle. All fields are public and can be changed freely.
 */
public class BookRec implements Parcelable {
    public String bookId;
    public String bookName;
    public String picUrl;
    public String moreDesc;
    public String jumpUrl;
    public Bundle extBundle;

    /**
     * Parcel needs this static CREATOR to rebuild BookRec objects and arrays.
     */
    public static final Creator<BookRec> CREATOR = new Creator<BookRec>() {
        @Override
        public BookRec createFromParcel(Parcel in) {
            return new BookRec(in);
        }

        @Override
        public BookRec[] newArray(int size) {
            return new BookRec[size];
        }
    };

    public BookRec() {

    }

    /**
     * Reads five strings and then the Bundle, in the same order that writeToParcel writes them. A
     * null string written with writeString comes back as null, so unset fields survive the round
     * trip.
     */
    public BookRec(Parcel in) {
        this.bookId = in.readString();
        this.bookName = in.readString();
        this.picUrl = in.readString();
        this.moreDesc = in.readString();
        this.jumpUrl = in.readString();
        this.extBundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookId);
        dest.writeString(this.bookName);
        dest.writeString(this.picUrl);
        dest.writeString(this.moreDesc);
        dest.writeString(this.jumpUrl);
        dest.writeBundle(this.extBundle);
    }
}
