/*
 * Lists downloaded albums (VoiceAlbumInfo) with an edit mode for multi-select, reporting to a
 * DownloadPresenter: the selected count goes through showItemCount and the everything-checked flag
 * through setEditMode. A check status of 1 means selected and 0 means unselected, and counts are
 * derived by scanning the items each time. Outside edit mode, tapping a row opens the album
 * detail, and the row's action button asks the presenter to confirm deleting the album. setData
 * carries check states from the current list into the new one by checkEquals, or marks all of them
 * checked.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;

import java.util.ArrayList;
import java.util.List;

import app.download2.AlbumItemHolder;
import app.download2.DownloadViewHolder;
import app.batch.selection.DownloadPresenter;
import app.util.StringUtil;

public class DownloadedAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadViewHolder> {
    public static final int VIEW_TYPE_ALBUM = 3;
    public static final int VIEW_TYPE_OTHER = 4;
    public DownloadPresenter callback;
    public boolean editMode = false;
    public List<T> items;
    public Context context;
    public int checkedCount;

    public DownloadedAdapter(Context context, DownloadPresenter callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 更新全选按钮的状态
     */
    private void updateSelectAllState() {
        // With no items, the presenter hears nothing.
        if (items == null) {
            return;
        }
        boolean allChecked = true;
        for (DownloadData item : items) {
            // Only status 0 clears the flag, so any other value counts as checked here.
            if (item.getCheckedStatus() == 0) {
                allChecked = false;
                break;
            }
        }
        if (callback != null) {
            // The presenter's setEditMode receives the everything-checked flag.
            callback.setEditMode(allChecked);
        }
    }

    /**
     * 更新选中数量显示
     */
    private void updateSelectedCount() {
        if (callback != null) {
            callback.showItemCount(getCheckedCount());
        }
    }

    public void resetCheckedCount() {
        checkedCount = 0;
    }

    /**
     * 获取当前选中的项目数量
     */
    public int getCheckedCount() {
        // A null list counts as 0 selected.
        if (items == null) {
            return 0;
        }
        int count = 0;
        for (DownloadData item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    public List<T> getItems() {
        // Returns the live list, so changes made through it affect the adapter directly.
        return items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Both branches return VIEW_TYPE_ALBUM, so every row is built as an AlbumItemHolder.
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return VIEW_TYPE_ALBUM;
        }
        return VIEW_TYPE_ALBUM;
    }

    public List<T> getCheckedItems() {
        List<T> checkedItems = new ArrayList<>();
        // A null list yields an empty, new list; otherwise only status-1 items are collected, in
        // list order.
        if (items == null) {
            return checkedItems;
        }
        for (T item : items) {
            if (item.getCheckedStatus() != 1) {
                continue;
            }
            checkedItems.add(item);
        }
        return checkedItems;
    }

    public void setEditMode(boolean editMode) {
        // With no items, the editMode flag is not stored either.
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
            callback.showItemCount(0);
        }
        // A full rebind lets every visible holder switch between the edit and normal layout.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadData item = items.get(position);
        // Items that are not VoiceAlbumInfo are left unbound.
        if (item instanceof VoiceAlbumInfo) {
            AlbumItemHolder itemHolder = (AlbumItemHolder) holder;
            itemHolder.bindView(holder, (VoiceAlbumInfo) item, editMode);
            // A fresh listener replaces the recycled holder's previous one on every bind.
            holder.setListener(new DownloadViewHolder.ItemActionListener<VoiceAlbumInfo>() {
                @Override
                public void onSelectionChanged() {
                    updateSelectedCount();
                    updateSelectAllState();
                }

                @Override
                public void onActionClick(VoiceAlbumInfo data) {
                    if (data == null) {
                        return;
                    }
                    if (callback != null) {
                        // Deletion is not done here; the presenter is asked to confirm it.
                        callback.confirmDeleteBook(data);
                    }

                }

                @Override
                public void onItemClick(VoiceAlbumInfo data) {
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        // With a blank album type, the tap does nothing.
                        if (StringUtil.isBlank(data.mAlbumType)) {
                            return;
                        }
                        try {
                            // The type must parse as an int; otherwise the exception is swallowed
                            // and no detail opens. The numeric album id is passed as a string.
                            int transType = Integer.parseInt(data.mAlbumType);
                            if (callback != null) {
                                callback.openDetail(String.valueOf(data.mVoiceAlbumId), data.mAlbumName, transType, false);
                            }
                        } catch (Exception e) {
                        }

                    } else {
                        // In edit mode a tap only refreshes the count and the everything-checked
                        // flag.
                        updateSelectedCount();
                        updateSelectAllState();
                    }
                }
            });
        }

    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout itemLayout = new DownloadItemLayout(context);
        switch (viewType) {
            case VIEW_TYPE_ALBUM:
                return new AlbumItemHolder(context, itemLayout);
            default:
                return new AlbumItemHolder(context, itemLayout);
        }
    }

    /**
     * 设置所有项目的选中状态
     */
    public void setAllChecked(boolean checked) {
        // The count resets even when items is null, but in that case nothing is reported to the
        // presenter.
        checkedCount = 0;
        if (items == null) {
            return;
        }
        for (T item : items) {
            item.setCheckStatus(
                    checked ? 1 : 0
            );

            if (checked) {
                checkedCount++;
            }
        }
        // For example, four albums with checked true report 4, and unchecking reports 0. Rows are
        // not notified here.
        callback.showItemCount(checkedCount);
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
            // checkedAll forces every new album to status 1.
            for (T item2 : data) {
                item2.setCheckStatus(1);
            }
        } else {
            // Each new album copies the status of the first old album that checkEquals matches;
            // unmatched albums keep their own status.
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
