/*
 * Holds page-number paging for a list response and parcels its four ints in a fixed order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.reject.VersionCode;

/**
 * 分页信息
 */
@VersionCode(20000)
public class Page implements Parcelable {
    public int totalPage;
    public int currentPage;
    public int pageSize;
    public int totalRecord;

    public Page() {
    }

    /**
     * More pages exist while currentPage is below totalPage. Page 2 of 5 gives true, page 5 of 5
     * gives false, and a default object with both at 0 gives false.
     */
    public boolean hasMore() {
        return currentPage < totalPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The Parcel constructor must read the ints in exactly this order.
        dest.writeInt(this.totalPage);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.totalRecord);
    }

    public Page(android.os.Parcel in) {
        this.totalPage = in.readInt();
        this.currentPage = in.readInt();
        this.pageSize = in.readInt();
        this.totalRecord = in.readInt();
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(android.os.Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
