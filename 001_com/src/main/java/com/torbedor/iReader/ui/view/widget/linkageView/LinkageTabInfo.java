/*
 * Holds the per-tab state of a linkage component: titles, the empty-state icon and texts, a Bundle
 * of extras, the list backing a tab's RecyclerView, its paging object, and whether data has been
 * requested. Instances travel through a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, and CREATOR rebuilds each object through that constructor.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.model.Page;

import java.util.List;

/**
 * 联动组件Tab信息
 */
@Keep
@VersionCode(20410)
public class LinkageTabInfo<T> implements Parcelable {
    /**
     * Tab Title
     */
    public String mTabTitle;

    /**
     * Tab Subtitle
     */
    public String mTabSubtitle;

    /**
     * 空数据icon id
     */
    @DrawableRes
    public int mEmptyIcon;

    /**
     * 空数据提示文字
     */
    public String mEmptyTips = APP.getString(R.string.tip_empty_data);

    /**
     * 已无更多提示文字
     */
    public String mNoMoreTip = APP.getString(R.string.tip_load_all);

    /**
     * Tab Ext bundle
     */
    public Bundle mExt;

    /**
     * RecyclerView 数据源
     */
    public List<T> mData;

    /**
     * 分页对象
     */
    public Page mPage;

    /**
     * 是否已经接口请求数据
     */
    public boolean hasLoadData;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is title, subtitle, empty tips, icon, no-more tip, page, loaded flag, then
        // extras. The Parcel constructor reads in exactly this order, so any field added or moved
        // here must be added or moved there as well. mData is not written.
        dest.writeString(this.mTabTitle);
        dest.writeString(this.mTabSubtitle);
        dest.writeString(this.mEmptyTips);
        dest.writeInt(this.mEmptyIcon);
        dest.writeString(this.mNoMoreTip);
        dest.writeParcelable(this.mPage, flags);
        // The boolean is stored as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(this.hasLoadData ? (byte) 1 : (byte) 0);
        dest.writeBundle(this.mExt);
    }

    public LinkageTabInfo() {
    }

    /**
     * Field initializers run before this body, so the resource-based tip defaults are set first
     * and then replaced by the parceled values. mData stays null because it is never written.
     */
    public LinkageTabInfo(Parcel in) {
        this.mTabTitle = in.readString();
        this.mTabSubtitle = in.readString();
        this.mEmptyTips = in.readString();
        this.mEmptyIcon = in.readInt();
        this.mNoMoreTip = in.readString();
        this.mPage = in.readParcelable(Page.class.getClassLoader());
        this.hasLoadData = in.readByte() != 0;
        this.mExt = in.readBundle();
    }

    public static final Creator<LinkageTabInfo> CREATOR = new Creator<LinkageTabInfo>() {
        @Override
        public LinkageTabInfo createFromParcel(Parcel source) {
            return new LinkageTabInfo(source);
        }

        @Override
        public LinkageTabInfo[] newArray(int size) {
            return new LinkageTabInfo[size];
        }
    };
}
