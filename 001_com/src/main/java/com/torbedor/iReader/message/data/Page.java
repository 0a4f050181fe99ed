package com.torbedor.iReader.message.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Paging state of a chapter list loaded page by page: the page shown last, the page size and the
 * totals the first response reports. Parcelable so a presenter can keep it across a restart.
 */
public class Page implements Parcelable {

    public int mCurrentPage;
    public int mPageSize;
    public int mTotalPage;
    public int mTotalRecord;

    public Page() {
    }

    public Page(Parcel in) {
        this.mCurrentPage = in.readInt();
        this.mPageSize = in.readInt();
        this.mTotalPage = in.readInt();
        this.mTotalRecord = in.readInt();
    }

    /**
     * True while the page shown last is below the total page count the server reported.
     */
    public boolean hasNextPage() {
        return mCurrentPage < mTotalPage;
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
        dest.writeInt(this.mCurrentPage);
        dest.writeInt(this.mPageSize);
        dest.writeInt(this.mTotalPage);
        dest.writeInt(this.mTotalRecord);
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
