/*
 * Holds the parts of a download list page: a RecyclerView with its adapter, a manage bar, a delete
 * bar and an empty view. It also keeps flags for delete mode, selection and editing, and the
 * selected count. The constructor creates the list first and then the other views, but it adds
 * none of them to a parent. The caller must place them, and their FrameLayout params are already
 * set. The flags are only stored and returned; nothing here reacts to them.
 */
package app.download2;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.tools.Util;

public class DownloadPanel {

    public static final String TAG = "a";

    /**
     * createViews compares the title with this same text to decide whether the manage bar starts
     * in manage mode.
     */
    public static final String STATUS_LABEL_1 = "已下载";

    public static final String STATUS_LABEL_2 = "下载中";

    public boolean deleteMode = false;
    public boolean selectable = false;
    public boolean enableEdit = false;
    public int selectedCount = 0;
    public ManageView manageView;
    public DeleteView deleteView;
    public EmptyView emptyView;
    public RecyclerView mListView;
    public RecyclerView.Adapter mAdapter;
    public String title;
    public Context mContext;


    public DownloadPanel(Context context, String title, RecyclerView.Adapter adapter) {
        this.title = title;
        mContext = context;
        setupRecyclerView(adapter);
    }


    /**
     * Reads title only once, so a later setTitle does not change the manage bar's mode. A null or
     * empty title leaves the mode at ManageView's default.
     */
    private void createViews() {

        manageView = new ManageView(mContext);
        manageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height)));
        if (!TextUtils.isEmpty(title)) {
            if (title.equals("已下载"))
                manageView.setManageMode(true);
            else
                manageView.setManageMode(false);
        }

        deleteView = new DeleteView(mContext);
        // The delete bar is 60dp tall, pinned to the bottom of a FrameLayout parent and hidden
        // until a caller shows it.
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(60));
        llp.gravity = Gravity.BOTTOM;
        deleteView.setLayoutParams(llp);
        deleteView.setVisibility(View.GONE);

        emptyView = new EmptyView(mContext);
        emptyView.setVisibility(View.GONE);
    }

    private void setupRecyclerView(RecyclerView.Adapter adapter) {
        mAdapter = adapter;

        mListView = new RecyclerView(mContext);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin equals the manage bar's height, so the list starts below the bar when
        // both share a FrameLayout.
        lp.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        mListView.setLayoutParams(lp);

        mListView.setAdapter(adapter);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 禁止动画
        mListView.setItemAnimator(null);
        createViews();
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setEnableEdit(boolean enableEdit) {
        this.enableEdit = enableEdit;
    }

    public boolean isEnableEdit() {
        return enableEdit;
    }

    public void setSelectable(boolean enable) {
        selectable = enable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setDeleteMode(boolean isDeleteMode) {
        deleteMode = isDeleteMode;

    }

    /**
     * Replaces the adapter both in the field that getAdapter returns and on the list itself.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public ManageView getManageView() {
        return manageView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mListView;
    }

    public DeleteView getDeleteView() {
        return deleteView;
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }
}
