/*
 * Lists id-to-text entries for single choice, shown either in a centred ZYDialog or in an
 * AppCompat AlertDialog, both backed by the same ListAdapter. The adapter reads three shared
 * fields on every bind: selectedPosition highlights a row and ticks it in the check style,
 * unEnablePosition greys one row out and blocks its taps, and style decides whether tick boxes
 * appear. The setters change these fields and call notifyDataSetChanged, so visible rows redraw.
 * The dialog field holds the AlertDialog from buildDialogSys until it is dismissed.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.SmoothCheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

public class ListDialogHelper {
    /**
     * setStyle accepts only these two values.
     */
    public static final int STYLE_TEXT_ONLY = 0;
    public static final int STYLE_TEXT_CHECK_VIEW = 1;

    public ArrayList<ItemView> mItems;
    /**
     * -1 means no row is selected.
     */
    public int selectedPosition = -1;
    /**
     * -1 matches no position, so every row is enabled.
     */
    public int unEnablePosition = -1;//不可点击的Item
    public ListView listView;
    public ListAdapter adapter;
    public int style;
    public Context context;
    /**
     * Set by buildDialogSys and cleared when that dialog is dismissed.
     */
    public AlertDialog dialog = null;

    /**
     * One row; id is the map key returned by getItemId, or 0 when the row is built from text
     * alone.
     */
    public class ItemView {
        public Integer id;
        public String text;

        public ItemView(String text) {
            this(0, text);
        }

        public ItemView(Integer id, String text) {
            this.id = id;
            this.text = text;

        }
    }

    public ListDialogHelper(Context context, Map<Integer, String> map) {
        this(context, map, -1);
    }

    public ListDialogHelper(Context context, Map<Integer, String> map, int sel) {
        // A null map leaves mItems null, which the adapter shows as an empty list.
        if (map != null) {
            mItems = createItems(map, sel);
        }
        style = STYLE_TEXT_ONLY;
        init();
    }

    public ListDialogHelper(Map<Integer, String> map) {
        this(map, -1);
    }

    public ListDialogHelper(Map<Integer, String> map, int sel) {
        if (map != null) {
            mItems = createItems(map, sel);
        }
        style = STYLE_TEXT_ONLY;
        init();
    }

    /**
     * Unlike updateView, this always redraws, even when the position is unchanged.
     */
    public void setSelectPosition(int position) {
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    public void setUnEnbalePosition(int position) {
        unEnablePosition = position;
        adapter.notifyDataSetChanged();
    }

    public void setStyle(int style) {
        // For example, setStyle(2) or setStyle(-1) throws RuntimeException before any field
        // changes.
        if (style < 0 || style > 1) {
            throw new RuntimeException("style must be 0, 1");
        }
        this.style = style;
        adapter.notifyDataSetChanged();
    }

    private ArrayList<ItemView> createItems(Map<Integer, String> map, int sel) {
        final int intSize = map.size();
        ArrayList<ItemView> list = new ArrayList<ItemView>();

        final Object[] arrKeys = map.keySet().toArray();
        // Rows keep the key order of map.keySet(), so only an ordered map such as LinkedHashMap
        // fixes their order; a null key fails when unboxed.
        for (int i = 0; i < intSize; i++) {

            int key = (Integer) arrKeys[i];
            ItemView item = new ItemView(key, map.get(key));
            list.add(item);
        }
        return list;
    }

    public ListView getView() {
        return listView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public ZYDialog buildDialog(Context context, OnZYItemClickListener onZYItemClickListener) {
        // Builds a centred dialog with corners rounded by the radius resource; item clicks reach
        // the given listener.
        return ZYDialog.newDialog(context)
                .setBackgroundResource(R.drawable.dialog_rectange_background)
                .setGravity(Gravity.CENTER)
                .setRadius(context.getResources().getDimension(R.dimen.dialog_circle_radius))
                .setContent(getView())
                .setOnZYItemClickListener(onZYItemClickListener)
                .create();
    }

    public AlertDialog buildDialogSys(Context context, OnZYItemClickListener onZYItemClickListener) {
        return buildDialogSys(context, onZYItemClickListener, null);
    }

    public AlertDialog buildDialogSys(final Context context, final OnZYItemClickListener onZYItemClickListener, final DialogInterface.OnDismissListener dismissLlistener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        // The AlertDialog builds its own list from the shared adapter, so the helper's ListView is
        // not shown here.
        build.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                // Reads the dialog field, which is set before the dialog can be shown. The adapter
                // id, meaning the map key, is passed narrowed to int.
                onZYItemClickListener.onItemClick(null, dialog.getListView(), dialog.getListView().getChildAt(which), which, (int) adapter.getItemId(which));
            }
        });
        dialog = build.create();
        // The night and screen styling is applied on show, after the AlertDialog has created its
        // views.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                AlertDialogController.buildAlertNight(dialog);
                AlertDialogController.buildAlertScreen(dialog);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissLlistener != null) {
                    dismissLlistener.onDismiss(dialog);
                }
                // The caller's dismiss listener runs first; clearing the field then makes
                // tryDimissAlertDialog do nothing after dismissal.
                ListDialogHelper.this.dialog = null;
                APP.sendEmptyMessage(920008, 250L);
            }
        });
        return dialog;
    }

    public void init() {
        listView = new ListView(APP.getAppContext());
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        ZYDialog.setTagOnZYItemClick(listView);
    }

    public void updateView(int position) {
        // Skips the redraw when the selection is unchanged.
        if (selectedPosition == position)
            return;
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    public void tryDimissAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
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
            return mItems == null || mItems.get(i) == null ? i : mItems.get(i).id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is not used, so each row
            // is built only from the current fields.
            view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_list_item, viewGroup, false);
            Drawable background = null;
            // After each call, layout points to the root of the most recently bound row.
            layout = (RelativeLayout) view.findViewById(R.id.rl_root);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            SmoothCheckBox checkBox = (SmoothCheckBox) view.findViewById(R.id.sc_check);
            View line = view.findViewById(R.id.view_line);
            boolean isNormalItem = i != unEnablePosition;
            // Background is chosen by position: a single row gets the fully rounded shape. With 3
            // rows, row 0 gets the top shape, row 1 the plain middle one and row 2 the bottom
            // shape.
            if (getCount() == 1)//只有1项时
            {
                background = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle);
            } else if (getCount() > 1) {
                if (i == 0)//第一项
                {
                    background = APP.getResources().getDrawable(R.drawable.dialog_list_item_top_rectangle);
                } else if (i == getCount() - 1)//最后一项
                {
                    background = APP.getResources().getDrawable(R.drawable.dialog_list_item_bottom_rectangle);
                } else//中间项
                {
                    background = APP.getResources().getDrawable(R.drawable.dialog_list_item_bg);

                }
            }
            // The disabled row uses its own background instead of the one chosen by position.
            if (isNormalItem) {
                layout.setBackgroundDrawable(background);
            } else {
                layout.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle_normal));
            }
            tvContent.setText(mItems.get(i).text);
            switch (style) {
                case STYLE_TEXT_ONLY:
                    checkBox.setVisibility(View.GONE);
                    break;
                case STYLE_TEXT_CHECK_VIEW:
                    // Only the selected row is made visible and ticked; other rows are unticked
                    // and keep the visibility the layout gives them.
                    if (selectedPosition == i) {
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setChecked(true, true);
                    } else
                        checkBox.setChecked(false, true);
                    break;
            }
            if (i == getCount() - 1)
                line.setVisibility(View.INVISIBLE);
            else
                line.setVisibility(View.VISIBLE);

            // A disabled row gets grey text whatever the selection; otherwise the selected row
            // takes the accent colour and the others the secondary colour.
            if (isNormalItem) {
                if (selectedPosition == i) {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                }

            } else {
                tvContent.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
            }
            // Only the disabled row is clickable, so it consumes the tap and the list's item click
            // never fires for it.
            view.setClickable(!isNormalItem);
            return view;
        }

    }

    /**
     * Assigned in ListAdapter.getView, so it holds the root of the last row bound.
     */
    public RelativeLayout layout;
}
