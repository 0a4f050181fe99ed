/*
 * Carries the book details used when sharing a note, namely its id, name, type code and author,
 * and parcels them in a fixed order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteShareInfo implements Parcelable {

    public String bookId;
    public String bookName;
    /**
     * bookType is the only int, sitting between string fields, so it must keep the same position
     * in both writeToParcel and the Parcel constructor.
     */
    public int bookType;
    public String author;

    /**
     * Leaves every field at its default: the strings null and bookType 0.
     */
    public NoteShareInfo(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.bookType);
        dest.writeString(this.author);
    }

    public NoteShareInfo(Parcel in) {
        this.bookId = in.readString();
        this.bookName = in.readString();
        this.bookType = in.readInt();
        this.author = in.readString();
    }

    public static final Parcelable.Creator<NoteShareInfo> CREATOR = new Parcelable.Creator<NoteShareInfo>() {
        @Override
        public NoteShareInfo createFromParcel(Parcel source) {
            return new NoteShareInfo(source);
        }

        @Override
        public NoteShareInfo[] newArray(int size) {
            return new NoteShareInfo[size];
        }
    };
}
