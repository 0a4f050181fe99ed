/*
 * Builds a bottom-anchored menu dialog whose rows come from an id-to-text map, with optional
 * per-row subtitles, a guide line above the first row, greyed-out ids and a thicker separator
 * before the last row. The constructors turn the maps into ItemView entries, and then initView
 * creates the ListView and its ListAdapter. buildDialog wraps that list in a ZYDialog, which
 * showDialog and dismissDialog then toggle. The setters only store values that the adapter reads
 * when it binds each row, so they take effect on rows drawn after the call.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BottomMenuDialogHelper {
    /**
     * Null until buildDialog runs; showDialog and dismissDialog do nothing while it is null.
     */
    public ZYDialog mDialog;
    /**
     * Stays null when the constructor map is null, which the adapter reports as zero rows.
     */
    public ArrayList<ItemView> mItems;
    /**
     * Holds item ids, not positions, of rows drawn greyed out and made to swallow taps; null means
     * no row is disabled.
     */
    public List<Integer> mDisableList;
    public int mPadding;
    public int mDividerHeight;
    public int mPrimaryColor;
    public int mDisabledColor;
    public boolean mIsExistLine;

    /**
     * Shown only above the row at position 0; null or empty hides it.
     */
    public String mGuide;
    public ListView mListView;
    public ListAdapter mAdapter;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips repeated findViewById
     * lookups.
     */
    public class ItemHolder {
        public TextView mTvContent;
        public TextView mSubTitle;
        public View mViewDivider;
        public TextView mTvGuide;

        private ItemHolder() {}
    }

    /**
     * One menu row; id is the map key returned by getItemId, and a null or empty subTitle hides
     * the subtitle line.
     */
    public class ItemView {
        public int id;
        public String text;
        public String subTitle;

        public ItemView(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public ItemView(int id, String text, String subTitle) {
            this.id = id;
            this.text = text;
            this.subTitle = subTitle;
        }
    }

    /**
     * subTitleMap 为各 item 的副标题
     */
    public BottomMenuDialogHelper(Map<Integer, String> map, Map<Integer, String> subTitleMap) {
        // With a null map no items are built, but the list is still created, so the menu is empty
        // rather than failing.
        if (map != null) {
            if (subTitleMap != null) {
                mItems = createItemsWithSubtitles(map, subTitleMap);
            } else {
                mItems = createItems(map);
            }
        }
        initView();
    }

    public BottomMenuDialogHelper(Map<Integer, String> map) {
        if (map != null) {
            mItems = createItems(map);
        }
        initView();
    }

    private ArrayList<ItemView> createItems(Map<Integer, String> map) {
        return createItemsWithSubtitles(map, null);
    }

    private ArrayList<ItemView> createItemsWithSubtitles(Map<Integer, String> map, Map<Integer, String> subTitleMap) {
        // Rows follow the key order of map.keySet(), so a LinkedHashMap keeps insertion order
        // while a HashMap promises none. Each key is unboxed from Integer, so a null key throws
        // NullPointerException.
        final int intSize = map.size();
        ArrayList<ItemView> list = new ArrayList<ItemView>();
        final Object[] arrKeys = map.keySet().toArray();
        for (int i = 0; i < intSize; i++) {
            int key = (Integer) arrKeys[i];
            // An empty subtitle map is treated like a null one. Keys missing from subTitleMap get an item
            // with no subtitle, which hides the subtitle view.
            if (subTitleMap != null && !subTitleMap.isEmpty()) {
                list.add(subTitleMap.containsKey(key) ? new ItemView(key, map.get(key), subTitleMap.get(key))
                        : new ItemView(key, map.get(key)));
            } else {
                list.add(new ItemView(key, map.get(key)));
            }
        }
        return list;
    }

    private ListView getListView() {
        return mListView;
    }

    private void initView() {
        // Sizes and colours are resolved once here and reused by every getView call.
        mPadding = PluginRely.getDimen(R.dimen.dp_8);
        mDividerHeight = PluginRely.getDimen(R.dimen.common_divider_height);
        mPrimaryColor = APP.getResources().getColor(R.color.common_text_primary);
        mDisabledColor = APP.getResources().getColor(R.color.common_text_disable);
        mListView = new ListView(APP.getAppContext());
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
        mListView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        mListView.setSelector(R.color.transparent);
        mListView.setBackgroundDrawable(PluginRely.getDrawable(R.drawable.shape_round_top_12));
        mListView.setVerticalScrollBarEnabled(false);
        ZYDialog.setTagOnZYItemClick(mListView);
    }

    /**
     * Each call creates a new dialog around the ListView built in initView and replaces mDialog;
     * item clicks go to the given listener.
     */
    public ZYDialog buildDialog(Context context, OnZYItemClickListener onZYItemClickListener) {
        mDialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContent(getListView())
                .setBackgroundResource(R.color.transparent)
                .setOnZYItemClickListener(onZYItemClickListener)
                .create();
        return mDialog;
    }

    /**
     * Stores the list without notifying the adapter, so call it before the rows are drawn.
     */
    public void setDisableLst(List<Integer> list) {
        mDisableList = list;
    }

    /**
     * Has an effect only after buildDialog; a dialog that is already showing is left alone.
     */
    public void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * 显示guide
     */
    @VersionCode(20500)
    public void setDialogGuide(String guide) {
        // Read in getView for position 0 only; no redraw is requested here.
        mGuide = guide;
    }

    /**
     * 显示分割线
     */
    @VersionCode(20500)
    public void showExistLine() {
        mIsExistLine = true;
    }

    public class ListAdapter extends BaseAdapter {

        private ListAdapter() {}

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int i) {
            ItemView item = null;
            if (mItems != null) {
                item = mItems.get(i);
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            // Returns the item's map key when the item exists, otherwise the position itself.
            return mItems == null || mItems.get(i) == null ? i : mItems.get(i).id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Children are looked up only for newly inflated rows; a recycled view already carries
            // its ItemHolder tag.
            if (view == null) {
                view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_bottom_menu_item, viewGroup, false);
                ItemHolder holder = new ItemHolder();
                holder.mTvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.mSubTitle = (TextView) view.findViewById(R.id.tv_content_subtitle);
                holder.mViewDivider = view.findViewById(R.id.view_line);
                holder.mTvGuide = (TextView) view.findViewById(R.id.tv_guide);
                view.setTag(holder);
            }

            ItemHolder itemHolder = (ItemHolder) view.getTag();
            itemHolder.mTvContent.setText(mItems.get(i).text);
            if (TextUtils.isEmpty(mItems.get(i).subTitle)) {
                itemHolder.mSubTitle.setVisibility(View.GONE);
            } else {
                itemHolder.mSubTitle.setVisibility(View.VISIBLE);
                itemHolder.mSubTitle.setText(mItems.get(i).subTitle);
            }

            if (!TextUtils.isEmpty(mGuide) && i == 0) {
                itemHolder.mTvGuide.setVisibility(View.VISIBLE);
                itemHolder.mTvGuide.setText(mGuide);
            } else {
                itemHolder.mTvGuide.setVisibility(View.GONE);
            }

            // A disabled row is made clickable, so it consumes the tap itself and the ListView's
            // item click does not fire for it. Enabled rows stay non-clickable, so the list
            // handles the tap and the click background shows.
            if (mDisableList != null && mDisableList.contains(mItems.get(i).id)) {
                itemHolder.mTvContent.setTextColor(mDisabledColor);
                view.setBackgroundDrawable(null);
                view.setClickable(true);
            } else {
                itemHolder.mTvContent.setTextColor(mPrimaryColor);
                view.setBackgroundResource(R.drawable.select_common_bg_click);
                view.setClickable(false);
            }

            // The last row hides its divider as INVISIBLE, which keeps its space. With
            // mIsExistLine and 4 items, row 2 gets an mPadding-high dark block instead of the thin
            // divider, setting row 3 apart, while rows 0 and 1 keep mDividerHeight.
            if (i == getCount() - 1) {
                itemHolder.mViewDivider.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.mViewDivider.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemHolder.mViewDivider.getLayoutParams();
                if (i == getCount() - 2 && mIsExistLine) { //在分割线处加个 8dp 的块
                    params.height = mPadding;
                    itemHolder.mViewDivider.setBackgroundColor(PluginRely.getColor(R.color.common_bg_dark));
                } else {
                    params.height = mDividerHeight;
                    itemHolder.mViewDivider.setBackgroundColor(PluginRely.getColor(R.color.common_divider));
                }
                // Height and colour are set on every bind, so a recycled row that earlier held the
                // block is reset to a thin divider.
                itemHolder.mViewDivider.setLayoutParams(params);
            }
            return view;
        }
    }
}
