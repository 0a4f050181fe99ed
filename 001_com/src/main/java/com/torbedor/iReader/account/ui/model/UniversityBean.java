/*
 * Wraps a list of university entries, which can be sorted by a key derived from each name, and
 * parcels that list through the nested item type's CREATOR. sortByPinyin first fills each item's
 * firstLetter from core.getPinYinStr. It then orders the list in place with a Locale.CHINA
 * Collator, so the list object the caller already holds is the one mutated and returned.
 */
package com.torbedor.iReader.account.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.JNI.core;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class UniversityBean implements Parcelable {
    public List<UniversityItemBean> lists;

    /**
     * Returns null rather than an empty list when lists is null or empty. Otherwise it returns the
     * same list instance it sorted, so any other holder of lists sees the new order.
     */
    public List<UniversityItemBean> sortByPinyin() {
        if (lists == null || lists.isEmpty()) {
            return null;
        }
        // Every item's firstLetter is overwritten before sorting, because the comparator reads
        // only that field.
        for (int i = 0; i < lists.size(); i++) {
            UniversityItemBean itemBean = lists.get(i);
            String pinYinStr = core.getPinYinStr(itemBean.companyName);
            itemBean.firstLetter = pinYinStr;
        }
        Collections.sort(lists, new Comparator<UniversityItemBean>() {
            @Override
            public int compare(UniversityItemBean lhs, UniversityItemBean rhs) {
                // Ordering follows the Locale.CHINA collation of firstLetter, not raw char order.
                // Collections.sort is stable, so items with equal keys keep their earlier relative
                // order.
                return Collator.getInstance(Locale.CHINA)
                        .compare(lhs.firstLetter, rhs.firstLetter);
            }
        });
        return lists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.lists);
    }

    public UniversityBean() {
    }

    public UniversityBean(Parcel in) {
        this.lists = in.createTypedArrayList(UniversityItemBean.CREATOR);
    }

    public static final Creator<UniversityBean> CREATOR = new Creator<UniversityBean>() {
        @Override
        public UniversityBean createFromParcel(Parcel source) {
            return new UniversityBean(source);
        }

        @Override
        public UniversityBean[] newArray(int size) {
            return new UniversityBean[size];
        }
    };

    /**
     * One selectable university entry. isShowTitle starts false and, like firstLetter, travels
     * through the parcel with the other fields.
     */
    public static class UniversityItemBean implements Parcelable {
        public String companyId;
        public String companyName;
        public String url;
        public String firstLetter;
        public boolean isShowTitle = false;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.companyId);
            dest.writeString(this.companyName);
            dest.writeString(this.url);
            dest.writeString(this.firstLetter);
            dest.writeByte(this.isShowTitle ? (byte) 1 : (byte) 0);
        }

        public UniversityItemBean() {
        }

        public UniversityItemBean(Parcel in) {
            this.companyId = in.readString();
            this.companyName = in.readString();
            this.url = in.readString();
            this.firstLetter = in.readString();
            this.isShowTitle = in.readByte() != 0;
        }

        public static final Creator<UniversityItemBean> CREATOR = new Creator<UniversityItemBean>() {
            @Override
            public UniversityItemBean createFromParcel(Parcel source) {
                return new UniversityItemBean(source);
            }

            @Override
            public UniversityItemBean[] newArray(int size) {
                return new UniversityItemBean[size];
            }
        };
    }
}
