/*
 * Shows downloaded chapters in a RecyclerView, with an edit mode for multi-select that reports to
 * a DownloadDetailPresenter. A check status of 1 means selected and 0 means unselected. The
 * selected total is recomputed by scanning the items each time and is sent through updateProgress,
 * while the everything-checked flag is sent through setLoading. setData has to see the current
 * list before replacing it, so it can carry each item's check state across. Outside edit mode,
 * tapping a row sends the tapped chapter id, plus a JSON array of every item's chapter id, to
 * openPlayer.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.download2.ChapterItemHolder;
import app.download2.DownloadViewHolder;
import app.batch.selection.DownloadDetailPresenter;

public class DownloadDetailAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadViewHolder> {
    public static final int VIEW_TYPE_CHAPTER = 1;
    public static final int VIEW_TYPE_ALBUM = 2;
    public DownloadDetailPresenter callback;
    public boolean editMode = false;
    public List<T> items;
    public Context context;
    /**
     * Written only by setAllChecked, setEditMode and resetCheckedCount; getCheckedCount ignores it
     * and counts from the items.
     */
    public int checkedCount;

    public DownloadDetailAdapter(Context context, DownloadDetailPresenter callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 更新全选按钮的状态
     */
    private void updateSelectAllState() {
        // Only status 0 clears the flag, so other non-zero statuses count as checked here but not
        // in getCheckedCount; for example, statuses [1, 2] give allChecked true but a count of 1.
        boolean allChecked = true;
        for (DownloadData item : items) {
            if (item.getCheckedStatus() == 0) {
                allChecked = false;
                break;
            }
        }
        // The presenter's setLoading receives the everything-checked flag, not a loading state.
        callback.setLoading(allChecked);
    }

    /**
     * 更新选中数量显示
     */
    private void updateSelectedCount() {
        callback.updateProgress(getCheckedCount());
    }

    public void resetCheckedCount() {
        checkedCount = 0;
    }

    /**
     * 获取当前选中的项目数量
     */
    public int getCheckedCount() {
        int count = 0;
        for (DownloadData item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Both branches return VIEW_TYPE_CHAPTER, so every row gets the same type and
        // onCreateViewHolder always builds a ChapterItemHolder.
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return VIEW_TYPE_CHAPTER;
        }
        return VIEW_TYPE_CHAPTER;
    }

    public List<DownloadData> getCheckedItems() {
        List<DownloadData> checkedItems = new ArrayList<>();
        for (T item : items) {
            if (item.getCheckedStatus() != 1) {
                continue;
            }
            checkedItems.add(item);
        }
        return checkedItems;
    }

    public void setEditMode(boolean editMode) {
        // With no items, the editMode flag is left unchanged as well.
        if (items == null) {
            return;
        }
        this.editMode = editMode;
        // 如果退出编辑模式，清空所有选中状态
        if (!editMode) {
            for (T item : items) {
                item.setCheckStatus(0);
            }
            checkedCount = 0;
            callback.updateProgress(0);
        }
        // A full rebind is needed so every visible holder picks up the new editMode.
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadData item = items.get(position);
        // Items that are not ChapterBean are left unbound.
        if (item instanceof ChapterBean) {
            ChapterItemHolder itemHolder = (ChapterItemHolder) holder;
            itemHolder.bindView(holder, (ChapterBean) item, editMode);
            // Each bind attaches a fresh listener, replacing the one the recycled holder had from
            // its previous position.
            holder.setListener(new DownloadViewHolder.ItemActionListener<ChapterBean>() {
                @Override
                public void onSelectionChanged() {
                    updateSelectedCount();
                    updateSelectAllState();
                }

                @Override
                public void onActionClick(ChapterBean data) {
                    if (data != null) {
                        callback.showChapterDetail(data);
                    }
                }

                @Override
                public void onItemClick(ChapterBean data) {
                    // In edit mode a tap only refreshes the count and the everything-checked flag.
                    if (editMode) {
                        updateSelectedCount();
                        updateSelectAllState();
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    JSONArray array = new JSONArray();
                    // Each item is cast to ChapterBean, and its id is added in list order; for
                    // example, three chapters give a three-element array, whatever row was tapped.
                    for (DownloadData d : items) {
                        ChapterBean bean = (ChapterBean) d;
                        array.add(bean.mChapterId);
                    }
                    String chapterListIds =  array.toString();
                    callback.openPlayer(data.mChapterId, chapterListIds);
                }
            });
        }
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout itemLayout = new DownloadItemLayout(context);
        switch (viewType) {
            case VIEW_TYPE_CHAPTER:
                return new ChapterItemHolder(context, itemLayout);
            default:
                return new ChapterItemHolder(context, itemLayout);
        }
    }

    /**
     * 设置所有项目的选中状态
     */
    public void setAllChecked(boolean checked) {
        // The count restarts at zero and only grows when checking; for example, five items with
        // checked true report 5, and unchecking reports 0. Rows are not notified here.
        checkedCount = 0;
        for (T item : items) {
            item.setCheckStatus(
                    checked ? 1 : 0
            );

            if (checked) {
                checkedCount++;
            }
        }
        callback.updateProgress(checkedCount);
    }

    /**
     * 设置数据项，保留原有的选中状态
     */
    public void setData(List<T> data, boolean checkedAll) {
        // A first load, or any load while the list is empty, takes the new list as given, with its
        // check states untouched.
        if (items == null || items.isEmpty()) {
            this.items = data;
            return;
        }

        // 将新数据的选中状态设置为全选或原来的状态
        if (checkedAll) {
            // checkedAll overrides every new item to status 1, whatever it was before.
            for (T item2 : data) {
                item2.setCheckStatus(1);
            }
        } else {
            // Each new item copies the status of the first old item that checkEquals matches; new
            // items with no match keep their own status. The scan is new size times old size.
            for (T item2 : data) {
                for (T item1 : items) {
                    if (item2.checkEquals(item1)) {
                        item2.setCheckStatus(item1.getCheckedStatus());
                        break;
                    }
                }
            }
        }
        // No notify follows, so the caller must refresh the view.
        this.items = data;
    }
}
