/*
 * Describes a book inserted into the editor, carrying id, name, author, cover and type across a
 * Parcel. writeToParcel and the Parcel constructor use the same field order, and the two must
 * change together.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.reject.VersionCode;

/**
 * desc 书籍插入model
 */

public class BookInsertInfo implements Parcelable {
    public String bookName;
    public String author;
    public String pic;
	public int bookId;
    @VersionCode(11200)
    public String url;//书籍原链接
    @VersionCode(11200)
    public int bookType;
    public static final Creator<BookInsertInfo> CREATOR = new Creator<BookInsertInfo>() {
        @Override
        public BookInsertInfo createFromParcel(Parcel in) {
            return new BookInsertInfo(in);
        }

        @Override
        public BookInsertInfo[] newArray(int size) {
            return new BookInsertInfo[size];
        }
    };

    public BookInsertInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is bookId, bookName, author, pic, bookType; the Parcel constructor reads in
        // exactly this order.
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(author);
        dest.writeString(pic);
        dest.writeInt(bookType);
    }

    public BookInsertInfo(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        author = in.readString();
        pic = in.readString();
        bookType = in.readInt();
    }
}
