/*
 * Holds the item list for linkage adapters: setData replaces its contents and addData appends.
 * Neither call notifies RecyclerView, so callers must do that themselves.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.reject.VersionCode;

import java.util.ArrayList;
import java.util.List;

@VersionCode(20410)
@Keep
public abstract class BaseLinkageAdapter<T extends IHolderBean> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stays null until the first addData or setData call, and getData hands out this live list.
     */
    public List<T> mData;

    public void addData(List<T> datas) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(datas);
    }

    public List<T> getData() {
        return mData;
    }

    public void setData(List<T> datas) {
        if (mData == null) {
            mData = new ArrayList<>();
        } else {
            mData.clear();
        }

        if (datas != null) {
            mData.addAll(datas);
        }
    }
}
