/*
 * Carries a list of Company records plus paging details in a Page. It moves both through a Parcel
 * by handing each list element to Company.CREATOR and the page to Page's own parceling.
 */
package com.torbedor.iReader.account.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CompanyList implements Parcelable {
    public List<Company> items;
    public long time;
    public Page page;

    public CompanyList() {
    }


    public CompanyList(Parcel in) {
        // Reads mirror writeToParcel: the typed list first, then the Page, which is loaded with
        // Page's class loader.
        this.items = in.createTypedArrayList(Company.CREATOR);
        this.page = in.readParcelable(Page.class.getClassLoader());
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

    public static final Creator<CompanyList> CREATOR = new Creator<CompanyList>() {
        @Override
        public CompanyList createFromParcel(Parcel source) {
            return new CompanyList(source);
        }

        @Override
        public CompanyList[] newArray(int size) {
            return new CompanyList[size];
        }
    };
}
