package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The book a note on the note detail page belongs to, as the note detail API returns it.
 */
public class BookInfo implements Parcelable {

    public int bookId;
    public String bookName;
    public String author;

    public BookInfo() {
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
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeString(this.author);
    }

    public BookInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.author = in.readString();
    }

    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel source) {
            return new BookInfo(source);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };
}
