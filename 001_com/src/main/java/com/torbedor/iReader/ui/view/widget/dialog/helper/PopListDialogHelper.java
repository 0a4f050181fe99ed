/*
 * Inflates a list layout, adds one text row per MenuItem and shows it in a transparent, undimmed
 * popup at the top-right corner, offset by xDelta and yDelta. Tapping a row closes the popup and
 * then passes that MenuItem to onItemClickListener. Row colours come from textColor, from the
 * layout's default, or from selectColor for the selected position. setSelectPosition can recolour
 * the rows that show() built.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.List;

public class PopListDialogHelper {
    public Context context;
    public OnItemClickListener<MenuItem> onItemClickListener;
    public LinearLayout itemsContainer;
    /**
     * Applied to the inflated root on each show(), so it must be set beforehand.
     */
    public int backgroudnResId = R.drawable.read_more_list_bg;
    public int xDelta;
    public int yDelta;
    public int shawdow;
    public ZYDialog dialog;
    public int textColor;
    public List<MenuItem> items;
    public int selectColor;
    /**
     * -1 means no row is highlighted. show() honours this value, and setSelectPosition updates it.
     */
    public int selectPosition = -1;

    public PopListDialogHelper(Context context) {
        this.context = context;
    }

    public PopListDialogHelper setBackgroudResId(int backgroudnResId) {
        this.backgroudnResId = backgroudnResId;
        return this;
    }

    public PopListDialogHelper setItems(List<MenuItem> items) {
        this.items = items;
        return this;
    }

    public PopListDialogHelper setOnItemClickListener(OnItemClickListener<MenuItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public PopListDialogHelper setShawdowWidth(int sd) {
        this.shawdow = sd;
        return this;
    }

    /**
     * color - defaultColor
     */
    public PopListDialogHelper setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * color select
     */
    @VersionCode(11500)
    public PopListDialogHelper setSelectColor(int textColor) {
        this.selectColor = textColor;
        return this;
    }

    public PopListDialogHelper setXDelta(int xDelta) {
        this.xDelta = xDelta;
        return this;
    }

    public PopListDialogHelper setYDelta(int yDelta) {
        this.yDelta = yDelta;
        return this;
    }

    /**
     * Builds a fresh view tree and a new dialog on every call. itemsContainer is replaced, so
     * setSelectPosition always acts on the latest rows. With null items the popup shows an empty
     * list.
     */
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pop_dialog_list, null);
        itemsContainer = (LinearLayout) view.findViewById(R.id.pop_parent);
        view.setBackgroundResource(backgroudnResId);

        int count = 0;
        if (items != null) {
            count = items.size();
        }

        for (int i = 0; i < count; i++) {
            final MenuItem item = items.get(i);

            final View itemView = inflater.inflate(R.layout.pop_item_dialog_list, null);
            final TextView nameText = (TextView) itemView.findViewById(R.id.item_name);

            // 0 means "keep the layout's colour", so fully transparent black cannot be chosen as
            // the text colour.
            if (textColor != 0)
                nameText.setTextColor(textColor);

            // Runs after the default colour is set so the selected row overrides it. With
            // selectPosition 2, only the third row gets selectColor.
            if (selectPosition != -1)
                if (selectPosition == i)
                    nameText.setTextColor(selectColor);

            nameText.setText(item.mName);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the listener runs, so a listener that calls
                    // show() again starts from a null field. The position argument is always 0.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item, 0, 0);
                    }

                }
            });

            // Rows get a fixed height from resources and matching left and right padding, while
            // their width wraps the text.
            int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.pop_list_item_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);

            int padding = context.getResources().getDimensionPixelSize(R.dimen.read_menu_item_padding);
            itemView.setPadding(padding, 0, padding, 0);
            itemsContainer.addView(itemView, params);
        }
        final int xDelta = this.xDelta;
        final int yDelta = this.yDelta;
        dialog = ZYDialog.newDialog(context)
                .setTheme(R.style.pop_dialog)
                .setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim)
                .setGravity(Gravity.RIGHT | Gravity.TOP)
                .setTransparent(true)
                .setDimAmount(0)
                .setWindowWidth(LayoutParams.WRAP_CONTENT)
                .setRootView(view)
                .setOffsetX(xDelta)
                .setOffsetY(yDelta)
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {

                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        if (PopListDialogHelper.this.dialog != null) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == event.getAction()) {
                                PopListDialogHelper.this.dialog.dismiss();
                                return true;
                            }
                        }
                        return false;
                    }

                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                PopListDialogHelper.this.dialog = null;
            }
        });
        dialog.show();

    }

    /**
     * select position
     */
    @VersionCode(11500)
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        if (itemsContainer == null) return;
        // A position beyond the current rows is stored but causes no recolouring; it takes effect
        // at the next show() if the list grows. -1 passes this check and resets every row to its
        // default colour.
        if (itemsContainer.getChildCount() <= selectPosition) return;
        // A throwaway row is inflated only to read the layout's default text colours, which are
        // the fallback when textColor is 0.
        ColorStateList layoutColors = ((TextView) LayoutInflater.from(context)
                .inflate(R.layout.pop_item_dialog_list, null).findViewById(R.id.item_name)).getTextColors();
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            // Each row's root must be a LinearLayout whose first child is the name TextView, as in
            // pop_item_dialog_list.
            LinearLayout ll = (LinearLayout) itemsContainer.getChildAt(i);
            TextView nameText = (TextView) ll.getChildAt(0);
            if (selectPosition == i)
                nameText.setTextColor(selectColor);
            else if (textColor != 0)
                nameText.setTextColor(textColor);
            else
                nameText.setTextColor(layoutColors);
        }
    }
}
