/*
 * Builds a top-right popup menu from a list of PopItem entries, or from a caller-supplied view,
 * and reports taps back through onItemClickListener. setShowData turns each entry into a row: an
 * entry with group items expands into one row per group item, and the other entries become a
 * single row, with dividers between top-level entries. Every row is tagged with its item id and
 * clicks are routed to this class's onClick, which looks the id up in items. show() places the
 * popup below targetView when the estimated list height fits on screen, and above it otherwise.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.pop.item.PopItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.List;

@VersionCode(20300)
public class PopCustomListDialogHelper implements OnClickListener {

    public Context context;
    public OnItemClickListener<PopItem> onItemClickListener;
    public FrameLayout rootLayout;
    public View contentView;
    public int backgroundResId = R.drawable.read_more_list_bg;
    public int xDelta;
    public int yDelta;
    public int shadowWidth;
    public ZYDialog dialog;
    public int textColor;
    public int unsetValue = -1;
    public int spareInt;
    /**
     * Kept so onClick can map a row's tag back to its PopItem, and so show() can estimate the list
     * height from the number of top-level entries.
     */
    public List<PopItem> items;
    public View targetView;
    /**
     * Screen position of targetView, refreshed on every show(). A non-null value switches the
     * vertical offset to a position relative to the target.
     */
    public int[] targetLocation;
    /**
     * The six sizes below are read from dimension resources by each setShowData call and are
     * reused by the row builders.
     */
    public int iconSize;
    public int rightPadding;
    public int itemMinHeight;
    public int textMarginStart;
    public int groupMargin;
    public int itemPaddingVertical;

    public PopCustomListDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Each call adds a new background container to the shared root without removing earlier ones,
     * so a second call stacks a second list. A null or empty list only stores the list and loads
     * the sizes.
     */
    public PopCustomListDialogHelper setShowData(List<PopItem> items) {
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        iconSize = PluginRely.getDimen(R.dimen.dp_16);
        rightPadding = PluginRely.getDimen(R.dimen.dp_20);
        itemMinHeight = PluginRely.getDimen(R.dimen.dp_54);
        textMarginStart = PluginRely.getDimen(R.dimen.dp_8);
        groupMargin = PluginRely.getDimen(R.dimen.dp_6);
        itemPaddingVertical = PluginRely.getDimen(R.dimen.dp_10);

        this.items = items;

        if (items != null && !items.isEmpty()) {
            LinearLayout itemsContainer = new LinearLayout(context);
            itemsContainer.setOrientation(LinearLayout.VERTICAL);
            itemsContainer.setBackgroundResource(backgroundResId);
            // The container wraps its content, so the popup's width follows the widest row.
            LayoutParams itemParentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rootLayout.addView(itemsContainer, itemParentParams);

            for (int i = 0; i < items.size(); i++) {
                PopItem item = items.get(i);
                List<PopItem> groups = item.mGroupItems;
                // Entries with group items are expanded into one row per group item. The parent
                // entry gets no row of its own.
                if (groups != null && !groups.isEmpty()) {
                    addGroupItems(item, itemsContainer);
                } else {
                    addSingleItem(item, itemsContainer);
                }

                // Dividers go only between top-level entries. For three entries that is two
                // dividers, placed after the first and the second. The 1 px side margins keep each
                // divider just inside the container's background.
                if (i < items.size() - 1) {
                    View view = new View(context);
                    view.setBackgroundColor(PluginRely.getColor(R.color.common_disable_bg));
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.common_divider_height));
                    viewParams.leftMargin = 1;
                    viewParams.rightMargin = 1;
                    itemsContainer.addView(view, viewParams);
                }
            }
        }
        return this;
    }

    private void addGroupItems(PopItem item, LinearLayout itemsContainer) {
        // Group rows get vertical padding and no minimum height, unlike single rows. Only the
        // first row of a group gets extra top margin and only the last gets extra bottom margin.
        // For three group rows: row 0 top, row 1 none, row 2 bottom. A one-row group gets only the
        // top margin, because the else-if is skipped when i is 0.
        for (int i = 0; i < item.mGroupItems.size(); i++) {
            PopItem groupItem = item.mGroupItems.get(i);
            LinearLayout itemView = new LinearLayout(context);
            // The tag must be the item id as an Integer, because onClick unboxes it and matches on
            // mId.
            itemView.setTag(groupItem.mId);
            itemView.setOnClickListener(this);
            itemView.setOrientation(LinearLayout.HORIZONTAL);
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            // The icon size doubles as the left padding, so the icon sits inset by its own width.
            itemView.setPadding(iconSize, itemPaddingVertical, rightPadding, itemPaddingVertical);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                params.topMargin = groupMargin;
            } else if (i == item.mGroupItems.size() - 1) {
                params.bottomMargin = groupMargin;
            }
            itemsContainer.addView(itemView, params);

            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(groupItem.mImageDrawable);
            itemView.addView(imageView, new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView nameTextView = new TextView(context);
            nameTextView.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_13));
            nameTextView.setText(groupItem.mName);
            LinearLayout.LayoutParams nameTextViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nameTextViewParams.leftMargin = textMarginStart;
            itemView.addView(nameTextView, nameTextViewParams);
        }
    }

    /**
     * Single rows enforce the minimum height and have no vertical padding. The name and optional
     * sub-name sit side by side in a nested horizontal layout, offset from the icon by
     * textMarginStart.
     */
    private void addSingleItem(PopItem item, LinearLayout itemsContainer) {
        LinearLayout itemView = new LinearLayout(context);
        itemView.setTag(item.mId);
        itemView.setOnClickListener(this);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setPadding(iconSize, 0, rightPadding, 0);
        itemView.setMinimumHeight(itemMinHeight);
        itemsContainer.addView(itemView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(item.mImageDrawable);
        itemView.addView(imageView, new LinearLayout.LayoutParams(iconSize, iconSize));

        LinearLayout authorView = new LinearLayout(context);
        authorView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams authorViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        authorViewParams.leftMargin = textMarginStart;
        itemView.addView(authorView, authorViewParams);

        TextView nameTextView = new TextView(context);
        nameTextView.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_13));
        nameTextView.setText(item.mName);
        authorView.addView(nameTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The smaller hint-coloured second text is added only when mSubName has content. Null and
        // empty strings both skip it.
        if (!TextUtils.isEmpty(item.mSubName)) {
            TextView phoneTextView = new TextView(context);
            phoneTextView.setTextColor(PluginRely.getColor(R.color.common_text_hint));
            phoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_10));
            phoneTextView.setText(item.mSubName);
            authorView.addView(phoneTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public PopCustomListDialogHelper setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
        return this;
    }

    /**
     * Uses the same root as setShowData, so a view added here sits alongside any generated list
     * rather than replacing it.
     */
    public PopCustomListDialogHelper setContentView(View contentView) {
        this.contentView = contentView;
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        rootLayout.addView(this.contentView);
        return this;
    }

    public PopCustomListDialogHelper setOnItemClickListener(OnItemClickListener<PopItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public PopCustomListDialogHelper setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
        return this;
    }

    public PopCustomListDialogHelper setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public PopCustomListDialogHelper setXDelta(int xDelta) {
        this.xDelta = xDelta;
        return this;
    }

    public PopCustomListDialogHelper setYDelta(int yDelta) {
        this.yDelta = yDelta;
        return this;
    }

    /**
     * Does nothing until setShowData or setContentView has created the root.
     */
    public void show() {
        if (rootLayout == null) {
            return;
        }
        final int xDelta = this.xDelta;
        int yDelta = this.yDelta;

        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // The target's position is re-read on each show, so a view that has moved since the last
        // show is measured afresh.
        if (targetView != null) {
            targetLocation = new int[2];
            targetView.getLocationOnScreen(targetLocation);
        }
        if (targetLocation != null) {
            int dp_7 = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_7);
            int moreY = targetLocation[1] + yDelta;
            // not enough room below the target view: show the list above it
            if (DeviceInfor.DisplayHeight() - moreY < items.size() * itemMinHeight) {
                // Example: a target at y 1500 and 60 px tall, yDelta 20, three entries of 162 px
                // (486 total), dp_7 of 21 and a display height of 1920. moreY is 1520 and only 400
                // px remain, which is under 486, so yDelta becomes 1500 − 486 − 60 − 20 − 21 =
                // 913.
                yDelta = targetLocation[1] - (items.size() * itemMinHeight) - (targetView != null ? targetView.getHeight() : 0) - Math.abs(yDelta) - dp_7;
            } else {
                // When the list fits, it starts yDelta pixels below the target's top edge.
                yDelta = moreY;
            }
        }

        dialog = ZYDialog.newDialog(context)
                .setTheme(R.style.pop_dialog)
                .setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim)
                .setGravity(Gravity.RIGHT | Gravity.TOP)
                .setTransparent(true)
                .setDimAmount(0)
                .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setRootView(rootLayout)
                .setOffsetX(xDelta)
                .setOffsetY(yDelta).setCanceledOnTouchOutside(true)
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {

                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        if (PopCustomListDialogHelper.this.dialog != null) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == event.getAction()) {
                                PopCustomListDialogHelper.this.dialog.dismiss();
                                return true;
                            }
                        }
                        return false;
                    }

                }).create();
        // Nulling the field on any dismissal keeps dismiss() and the key callback from acting on a
        // closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                PopCustomListDialogHelper.this.dialog = null;
            }
        });
        dialog.show();
    }

    public void dismiss() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Setting a target makes show() ignore any earlier targetLocation and position the list
     * relative to this view.
     */
    public PopCustomListDialogHelper setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public View getRootView() {
        return rootLayout;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }
        // Every row carries an Integer tag, so the unboxing depends on rows being built only by
        // addGroupItems or addSingleItem.
        int tag = (Integer) v.getTag();
        // The search follows list order: each top-level entry is checked, then its group items,
        // before the next entry. With duplicate ids, the first match wins.
        for (PopItem item : items) {
            if (item.mId == tag) {
                onItemClickListener.onItemClick(item, -1, 0);
                return;
            }

            List<PopItem> groups = item.mGroupItems;
            if (!(groups == null || groups.isEmpty())) {
                for (PopItem groupItem : item.mGroupItems) {
                    if (groupItem.mId == tag) {
                        onItemClickListener.onItemClick(groupItem, -1, 0);
                        return;
                    }
                }
            }
        }
    }
}
