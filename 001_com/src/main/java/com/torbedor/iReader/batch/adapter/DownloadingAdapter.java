/*
 * Keeps the download rows shown in a RecyclerView and updates them as download events arrive. Each
 * holder is stored as the tag of its row view, so refreshHolder can find a visible row by scanning
 * the children of the RecyclerView it gets from the presenter. updateStatus and removeItem find a
 * row with checkEquals, then either remove it or rebind it and notify the adapter at that index.
 * The listener is passed to each holder when the holder is created, so setListener must be called
 * before the first holder is created.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import batchview.IDownloadView;

import app.batch.selection.DownloadPresenter;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadingHolder> {

    public static final String TAG = "DownloadingAdapter";

    public IDownloadView listener;
    /**
     * Rows in display order; positions passed to notifyItem* calls are indexes into this list.
     */
    public List<T> items = new ArrayList<T>();
    public DownloadPresenter dataManager;

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row that checkEquals the given item, then notifies that one index so
     * later rows animate up; null input is ignored.
     */
    public void removeItem(DownloadData mDownloadData) {
        if (mDownloadData == null) {
            return;
        }
        for(int i = 0; i < items.size(); i++){
            if(items.get(i).checkEquals(mDownloadData)){
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }


    @Override
    public DownloadingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(DownloadingHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void setListener(IDownloadView listener) {
        this.listener = listener;
    }

    public DownloadingAdapter(DownloadPresenter dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindHolder(DownloadingHolder holder, int position) {
        holder.bind(items.get(position), holder);
    }

    private DownloadingHolder createHolder(Context context) {
        // Inflated with no parent, so RecyclerView applies its own layout params when the row is
        // attached.
        View v = View.inflate(context, R.layout.item_downloading, null);
        v.setBackgroundDrawable(Util.getItemBackground());
        DownloadingHolder holder = new DownloadingHolder(v);
        // The tag lets refreshHolder get the holder back from a child view of the RecyclerView.
        v.setTag(holder);
        // The holder keeps this reference, so holders created before a later setListener call keep
        // the older listener.
        holder.setListener(listener);
        return holder;
    }

    /**
     * Only the first row matching chapterId and chapterIndex is touched; bookId is not used here.
     */
    public void updateStatus(String chapterId, int chapterIndex, int status, int bookId) {
        if (items.isEmpty()) {
            return;
        }
        //去掉已下载
        if (4 == status) {
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).checkEquals(chapterId, chapterIndex)){
                    items.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        } else {
            //更新状态
            for(int i = 0; i< items.size(); i++){
                DownloadData data = items.get(i);
                // A matching row gets the new status, is rebound at once through refreshHolder if
                // it is on screen, and is then notified so RecyclerView rebinds it as well.
                if(items.get(i).checkEquals(chapterId, chapterIndex)){
                    data.downloadStatus = status;
                    refreshHolder((T) data);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
    /**
     * A null or empty list is ignored and the current rows stay; clear() is the way to empty the
     * adapter. Only the element references are copied into items, not the items themselves.
     */
    public void setItems(List<T> datas) {
        if(datas == null || datas.isEmpty()){
            return;
        }
        items.clear();
        for(int i = 0; i< datas.size(); i++){
            items.add(datas.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Walks the RecyclerView's attached children and rebinds the first holder whose item
     * checkEquals data; rows that are not attached are skipped.
     */
    public void refreshHolder(T data) {
        ViewGroup grid = dataManager.getAdapter().getRecyclerView();
        for(int i = 0; i < grid.getChildCount(); i++){
            View child = grid.getChildAt(i);
            if(child != null){
                if(child.getTag() instanceof DownloadingHolder){
                    DownloadingHolder holder = (DownloadingHolder) child.getTag();
                    if(holder.data.checkEquals(data)){
                        holder.bind(data, holder);
                        return;
                    }
                }
            }
        }
    }
}
