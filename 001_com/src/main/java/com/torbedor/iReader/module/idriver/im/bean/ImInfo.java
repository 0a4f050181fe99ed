/*
 * Parcelable record of an IM account: user name, password, app key, admin flag, and user and
 * company status codes, with value equality over all six fields. equals and hashCode use the same
 * fields, so equal instances act as the same map key or set member. The Parcel constructor reads
 * the fields in the exact order writeToParcel writes them, and the CREATOR uses that constructor.
 */
package com.torbedor.iReader.module.idriver.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ImInfo implements Parcelable {


    /**
     * Values for isAdmin.
     */
    public static final int ADMIN_STATUS_NOT = 0;
    public static final int ADMIN_STATUS_YES = 1;
    public String userName;
    public String password;
    public String appKey;
    public int isAdmin;

    public static final int USER_STATS_DISABLE = 0;//不可用
    public static final int USER_STATS_USABLE = 1;//可用
    public static final int USER_STATS_FORBIDDEN = 2;//子账号被禁用
    public int userStatus;

    public static final int COMPANY_STATS_DISABLE = 0;//不可用
    public static final int COMPANY_STATS_USABLE = 1;//可用
    public static final int COMPANY_STATS_FORBIDDEN = 2;//企业账号被禁用
    public int imStatus;

    public ImInfo() {
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class check, so an instance of a subclass never equals an ImInfo, even with the
        // same fields.
        if (o == null || ImInfo.class != o.getClass()) return false;

        ImInfo imInfo = (ImInfo) o;

        if (isAdmin != imInfo.isAdmin) return false;
        if (userStatus != imInfo.userStatus) return false;
        if (imStatus != imInfo.imStatus) return false;
        // Null-safe comparisons: two null strings count as equal, and a null never equals a
        // non-null value.
        if (userName != null ? !userName.equals(imInfo.userName) : imInfo.userName != null)
            return false;
        if (password != null ? !password.equals(imInfo.password) : imInfo.password != null)
            return false;
        return appKey != null ? appKey.equals(imInfo.appKey) : imInfo.appKey == null;

    }

    @Override
    public int hashCode() {
        // 31-based hash over the same six fields as equals, in the same order. For example, null
        // strings with isAdmin, userStatus and imStatus all 1 give 0, 0 and 0, then 1, 32 and 993.
        int result = userName != null ? userName.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + isAdmin;
        result = 31 * result + userStatus;
        result = 31 * result + imStatus;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: three strings, then isAdmin, userStatus and
     * imStatus as ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
        dest.writeString(this.password);
        dest.writeString(this.appKey);
        dest.writeInt(this.isAdmin);
        dest.writeInt(this.userStatus);
        dest.writeInt(this.imStatus);
    }

    public ImInfo(Parcel in) {
        this.userName = in.readString();
        this.password = in.readString();
        this.appKey = in.readString();
        this.isAdmin = in.readInt();
        this.userStatus = in.readInt();
        this.imStatus = in.readInt();
    }

    public static final Parcelable.Creator<ImInfo> CREATOR = new Parcelable.Creator<ImInfo>() {
        @Override
        public ImInfo createFromParcel(Parcel source) {
            return new ImInfo(source);
        }

        @Override
        public ImInfo[] newArray(int size) {
            return new ImInfo[size];
        }
    };
}
