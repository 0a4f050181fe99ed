/*
 * Holds one company record as public fields and moves it through an Android Parcel. writeToParcel
 * and the Parcel constructor share one field order, which differs from the declaration order.
 * Changing either side alone would make later reads land in the wrong fields.
 */
package com.torbedor.iReader.account.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Company implements Parcelable {
    public String desc;
    public long expireTime;
    public int id;
    public String companyId;
    public String shortName;
    public String companyUser;
    public boolean isSelect;
    public boolean isCompanyVip;

    public Company() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.companyId);
        dest.writeString(this.shortName);
        dest.writeString(this.companyUser);
        // Booleans travel as a single byte, 1 for true and 0 for false, and the constructor treats
        // any nonzero byte as true.
        dest.writeByte(this.isSelect ? (byte) 1 : (byte) 0);
        dest.writeLong(this.expireTime);
        dest.writeString(this.desc);
        dest.writeByte(this.isCompanyVip ? (byte) 1 : (byte) 0);
    }

    public Company(Parcel in) {
        this.id = in.readInt();
        this.companyId = in.readString();
        this.shortName = in.readString();
        this.companyUser = in.readString();
        this.isSelect = in.readByte() != 0;
        this.expireTime = in.readLong();
        this.desc = in.readString();
        this.isCompanyVip = in.readByte() != 0;
    }

    /**
     * Parcel readers such as createTypedArrayList in CompanyList use CREATOR to rebuild instances
     * and arrays.
     */
    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
