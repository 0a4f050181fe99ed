/*
 * Describes a position in a paged result with four int counters and tells whether more pages
 * follow. It is parceled as four ints in declaration order.
 */
package com.torbedor.iReader.account.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Page implements Parcelable {
    public int totalPage;
    public int currentPage;
    public int pageSize;
    public int totalRecord;

    /**
     * True only while currentPage is below totalPage: 2 of 3 gives true, while 3 of 3 and 0 of 0
     * give false.
     */
    public boolean hasNextPage() {
        return currentPage < totalPage;
    }

    public Page() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalPage);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.totalRecord);
    }

    public Page(Parcel in) {
        this.totalPage = in.readInt();
        this.currentPage = in.readInt();
        this.pageSize = in.readInt();
        this.totalRecord = in.readInt();
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
