/*
 * Holds one page of users who liked a note plus its paging object, parceled as a typed list
 * followed by the nested page.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class NoteDetailLikeInfo implements Parcelable {
    public List<NoteDetailLikeBean> items;
    /**
     * Paging here uses the Page class from the account model package, not the CourserPage used by
     * the comment list.
     */
    public com.torbedor.iReader.account.ui.model.Page page;

    public NoteDetailLikeInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.items);
        dest.writeParcelable(this.page, flags);
    }

    public NoteDetailLikeInfo(Parcel in) {
        // Elements are rebuilt through NoteDetailLikeBean.CREATOR, so only that type round-trips,
        // and a list written as null comes back as null.
        this.items = in.createTypedArrayList(NoteDetailLikeBean.CREATOR);
        this.page = in.readParcelable(CourserPage.class.getClassLoader());
    }

    public static final Parcelable.Creator<NoteDetailLikeInfo> CREATOR = new Parcelable.Creator<NoteDetailLikeInfo>() {
        @Override
        public NoteDetailLikeInfo createFromParcel(Parcel source) {
            return new NoteDetailLikeInfo(source);
        }

        @Override
        public NoteDetailLikeInfo[] newArray(int size) {
            return new NoteDetailLikeInfo[size];
        }
    };
}
