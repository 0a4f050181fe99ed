/*
 * Bundles what a note detail screen shows into one Parcelable: the note header, a page of
 * comments, a page of likes and the book info. Each part is written as a nested Parcelable and
 * read back in the same order. Each read uses that part's own class loader, so its CREATOR can be
 * found.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteDetailBean implements Parcelable {

    public NoteDetailHeaderBean noteInfo;
    public NoteDetailCommentInfo comments;
    public NoteDetailLikeInfo likeInfo;

    // 书籍信息
    public BookInfo bookInfo;

    public NoteDetailBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the four parts may be null; writeParcelable records a null marker, and
        // readParcelable then gives null back at that position.
        dest.writeParcelable(this.noteInfo, flags);
        dest.writeParcelable(this.comments, flags);
        dest.writeParcelable(this.likeInfo, flags);
        dest.writeParcelable(this.bookInfo, flags);
    }

    public NoteDetailBean(Parcel in) {
        this.noteInfo = in.readParcelable(NoteDetailHeaderBean.class.getClassLoader());
        this.comments = in.readParcelable(NoteDetailCommentInfo.class.getClassLoader());
        this.likeInfo = in.readParcelable(NoteDetailLikeInfo.class.getClassLoader());
        this.bookInfo = in.readParcelable(BookInfo.class.getClassLoader());
    }

    public static final Creator<NoteDetailBean> CREATOR = new Creator<NoteDetailBean>() {
        @Override
        public NoteDetailBean createFromParcel(Parcel source) {
            return new NoteDetailBean(source);
        }

        @Override
        public NoteDetailBean[] newArray(int size) {
            return new NoteDetailBean[size];
        }
    };
}
