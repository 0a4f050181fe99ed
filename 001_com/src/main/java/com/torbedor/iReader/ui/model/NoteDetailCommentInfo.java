/*
 * Holds one page of comments on a note together with its paging cursor, parceled as a typed list
 * followed by the nested page object.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class NoteDetailCommentInfo implements Parcelable {
    public List<NoteDetailCommentBean> items;
    public CourserPage page;

    public NoteDetailCommentInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is rebuilt with createTypedArrayList using NoteDetailCommentBean.CREATOR, so
        // the elements must be that class; a null list is written as a null marker and read back
        // as null.
        dest.writeTypedList(this.items);
        dest.writeParcelable(this.page, flags);
    }

    public NoteDetailCommentInfo(Parcel in) {
        this.items = in.createTypedArrayList(NoteDetailCommentBean.CREATOR);
        this.page = in.readParcelable(com.torbedor.iReader.account.ui.model.Page.class.getClassLoader());
    }

    public static final Creator<NoteDetailCommentInfo> CREATOR = new Creator<NoteDetailCommentInfo>() {
        @Override
        public NoteDetailCommentInfo createFromParcel(Parcel source) {
            return new NoteDetailCommentInfo(source);
        }

        @Override
        public NoteDetailCommentInfo[] newArray(int size) {
            return new NoteDetailCommentInfo[size];
        }
    };
}
