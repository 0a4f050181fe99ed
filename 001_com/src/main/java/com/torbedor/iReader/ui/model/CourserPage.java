/*
 * Holds cursor-style paging state for a list response and passes it between Android components as
 * a Parcel, writing and reading its four ints in one fixed order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourserPage implements android.os.Parcelable {
    public int pageSize;
    public int totalRecord;
    public int cur;
    public int nextCur;

    public CourserPage() {
    }

    /**
     * A nextCur of -1 marks the end, so -1 gives false and any other value, including 0, gives
     * true.
     */
    public boolean hasNextPage() {
        return nextCur != -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Ints are read back by position, so this order must match the Parcel constructor field by
        // field.
        dest.writeInt(this.pageSize);
        dest.writeInt(this.totalRecord);
        dest.writeInt(this.cur);
        dest.writeInt(this.nextCur);
    }

    public CourserPage(android.os.Parcel in) {
        this.pageSize = in.readInt();
        this.totalRecord = in.readInt();
        this.cur = in.readInt();
        this.nextCur = in.readInt();
    }

    public static final Parcelable.Creator<CourserPage> CREATOR = new Parcelable.Creator<CourserPage>() {
        @Override
        public CourserPage createFromParcel(android.os.Parcel source) {
            return new CourserPage(source);
        }

        @Override
        public CourserPage[] newArray(int size) {
            return new CourserPage[size];
        }
    };
}
