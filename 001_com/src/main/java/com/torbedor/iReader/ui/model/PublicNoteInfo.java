/*
 * Holds one page of public notes together with a snapshot string and page-number paging, parceled
 * as snapshot, then list, then page.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 公开笔记数据
 */
public class PublicNoteInfo implements Parcelable {

    public List<PublicNoteBean> items;
    public String snapshot;
    public Page page;

    public PublicNoteInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The snapshot is written first although items is declared first; the Parcel constructor
        // follows this write order, not the declaration order.
        dest.writeString(this.snapshot);
        dest.writeTypedList(this.items);
        dest.writeParcelable(this.page, flags);
    }

    public PublicNoteInfo(android.os.Parcel in) {
        this.snapshot = in.readString();
        // Notes are rebuilt through PublicNoteBean.CREATOR, and a list written as null reads back
        // as null.
        this.items = in.createTypedArrayList(PublicNoteBean.CREATOR);
        this.page = in.readParcelable(Page.class.getClassLoader());
    }

    public static final Parcelable.Creator<PublicNoteInfo> CREATOR = new Parcelable.Creator<PublicNoteInfo>() {
        @Override
        public PublicNoteInfo createFromParcel(android.os.Parcel source) {
            return new PublicNoteInfo(source);
        }

        @Override
        public PublicNoteInfo[] newArray(int size) {
            return new PublicNoteInfo[size];
        }
    };
}
