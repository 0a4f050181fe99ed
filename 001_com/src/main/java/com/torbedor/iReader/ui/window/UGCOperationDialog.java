/*
 * Builds a bottom-sheet action menu. Callers chain showEdit, showReply, showCopy and the other
 * showX calls, or addCustomOperation, to register buttons, then call show(). show() lays the
 * buttons out in one row and wraps this view in a ZYDialog. Built-in buttons live in primaryItems
 * under fixed IDs and custom ones in secondaryItems; both are TreeMaps, so iteration follows
 * ascending ID. Tapping a button or the cancel text dismisses the dialog first, and a button then
 * runs its callback. The nightMode flag picks day or night icons and colors, both at creation and
 * when setNightMode re-applies them.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UGCOperationDialog extends FrameLayout {

    // 各个按钮对应ID
    public static final int ID_EDIT         = 0;
    public static final int ID_REPLY        = 1;
    public static final int ID_DELETE       = 2;
    public static final int ID_COPY         = 3;
    public static final int ID_SHARE        = 4;
    public static final int ID_INFORM       = 5;
    /**
     * Auto-numbered custom buttons start here, so they sort after every built-in ID (0 to 5). When
     * layoutOperations inserts them by position, their index is past the end of the row, so they
     * are appended.
     */
    public static final int ID_CUSTOM_BASE  = 9999;
    public static final int ID_NONE         = -1;


    /**
     * Being a TreeMap, this iterates by ascending ID, which is the left-to-right order of the
     * built-in buttons.
     */
    public Map<Integer, OperationItem> primaryItems;// 除自定义按钮以外的其他按钮，按照ID顺序排序

    /**
     * Keyed by ID_CUSTOM_BASE plus the insertion count, unless the caller passes an explicit id; a
     * repeated id replaces the earlier button.
     */
    public Map<Integer, OperationItem> secondaryItems;// 自定义按钮

    /**
     * Read from the reading config at construction, and only reaches the views when applyMode or
     * createOperation uses it.
     */
    public boolean nightMode;

    public LinearLayout operationLayer;// 按钮所在的那一层

    public View contentView;

    public View divider;

    public TextView cancelView;

    /**
     * Created anew by each show() and used by dismissDialog and isShown; it stays null until
     * show() is called.
     */
    public ZYDialog dialog;

    public UGCOperationDialog(@NonNull Context context) {
        this(context, null);
    }

    public UGCOperationDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public UGCOperationDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        primaryItems = new TreeMap<Integer, OperationItem>();
        secondaryItems = new TreeMap<Integer, OperationItem>();
        nightMode = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        initViews(context);
    }

    /**
     * The id is ID_CUSTOM_BASE plus the current number of custom buttons, e.g. the third custom
     * button gets 9999 + 2 = 10001.
     */
    public UGCOperationDialog addCustomOperation(@DrawableRes int dayIconRes, @DrawableRes int nightIconRes, @StringRes int labelRes, Runnable callBack) {
        addCustomOperation(ID_CUSTOM_BASE + secondaryItems.size(), dayIconRes, nightIconRes, labelRes, callBack);
        return this;
    }

    /**
     * When an explicit id is below the row's child count, layoutOperations also uses it as the
     * insertion index, so small ids place the button among the built-in ones.
     */
    public UGCOperationDialog addCustomOperation(int id, @DrawableRes int dayIconRes, @DrawableRes int nightIconRes, @StringRes int labelRes, Runnable callBack) {
        createOperation(false, id, dayIconRes, nightIconRes, labelRes, callBack);
        return this;
    }

    /**
     * Spacers are empty views 1 px high that only push the buttons apart in the two-button layout.
     */
    private void addSpacer(int width) {
        View spacer = new View(getContext());
        ViewGroup.LayoutParams sp = new ViewGroup.LayoutParams(width, 1);
        operationLayer.addView(spacer, sp);
    }

    /**
     * Re-colors the background, divider, cancel text and each button's icon and text for the
     * current nightMode; initViews and createOperation make the same choices at first build.
     */
    public void applyMode() {
        contentView.setBackgroundColor(getThemeColor(nightMode ? R.color.common_bg_night : R.color.common_bg));
        divider.setBackgroundColor(getThemeColor(nightMode ? R.color.common_divider_night : R.color.common_divider_dark));
        cancelView.setTextColor(getThemeColor(nightMode ? R.color.common_text_primary_night : R.color.common_text_primary));
        refreshItemColors(primaryItems);
        refreshItemColors(secondaryItems);
    }

    private void addPrimaryOperation(int id, @DrawableRes int dayIconRes, @DrawableRes int nightIconRes, @StringRes int labelRes, Runnable callBack) {
        createOperation(true, id, dayIconRes, nightIconRes, labelRes, callBack);
    }

    /**
     * The width is written into the view's existing layout params, so the view must already have
     * them; createOperation sets them. A negative index, or one not below the child count, means
     * append, e.g. key 9999 in a row of three children.
     */
    private void addViewAt(View view, int width, int index) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        if(index >= operationLayer.getChildCount() || index < 0) {
            index = -1;
        }
        if(index == -1) {
            operationLayer.addView(view, lp);
        } else {
            operationLayer.addView(view, index, lp);
        }
    }

    /**
     * With append false the map key doubles as the insertion index, which is how custom buttons
     * with small ids land between built-in ones.
     */
    private void addItems(Map<Integer, OperationItem> items, int itemWidth, boolean append) {
        if(items == null || items.size() <= 0) {
            return;
        }
        Set<Integer> keySet = items.keySet();
        for(Integer key : keySet) {
            OperationItem item = items.get(key);
            addViewAt(item.container, itemWidth, append ? -1 : key);
        }
    }

    /**
     * Appends each item at its natural width followed by one spacer; with the leading spacer added
     * by layoutOperations, the row reads spacer, item, spacer, item, spacer.
     */
    private void addItemsWithSpacing(Map<Integer, OperationItem> items, int spacerWidth) {
        if(items == null || items.size() <= 0) {
            return;
        }
        Set<Integer> keySet = items.keySet();
        for(Integer key : keySet) {
            OperationItem item = items.get(key);
            addViewAt(item.container, LayoutParams.WRAP_CONTENT, -1);
            addSpacer(spacerWidth);
        }
    }

    /**
     * Builds a centered label inside a full-width FrameLayout container and stores it in the
     * chosen map; a repeated id overwrites the previous item in that map.
     */
    private void createOperation(boolean isPrimary, int id, @DrawableRes int dayIconRes, @DrawableRes int nightIconRes, @StringRes int labelRes, final Runnable callBack) {
        OperationItem item = new OperationItem();
        item.container = new FrameLayout(getContext());
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        item.container.setLayoutParams(containerLp);

        // The style wrapper gives the label its text appearance without a layout file.
        item.label = new TextView(new ContextThemeWrapper(getContext(), R.style.public_note_text_operation));
        item.label.setText(labelRes);
        // Dismissal runs before the callback, so anything the callback opens appears after this
        // menu has closed.
        item.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if(callBack != null) {
                    callBack.run();
                }
            }
        });
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        item.container.addView(item.label, lp);
        item.dayIconRes = dayIconRes;
        item.nightIconRes = nightIconRes;
        // The icon is set for the current mode now, and both resource ids are kept so
        // refreshItemColors can swap them later.
        setTopDrawable(item.label, nightMode ? nightIconRes : dayIconRes);
        item.label.setTextColor(getThemeColor(nightMode ? R.color.common_text_tertiary_night : R.color.common_text_tertiary));
        if(isPrimary) {
            primaryItems.put(id, item);
        } else {
            secondaryItems.put(id, item);
        }
    }

    private void dismissDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private int getThemeColor(@ColorRes int colorId) {
        return ThemeManager.getInstance().getColor(colorId);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout to this FrameLayout and returns it,
        // so contentView is this view itself.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_ugc_operation, this);
        operationLayer = contentView.findViewById(R.id.layer_operation);
        divider = contentView.findViewById(R.id.view_divider);
        cancelView = contentView.findViewById(R.id.tv_cancel);
        // The whole sheet has a fixed height of 300 dp.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(300)));
        contentView.setBackgroundColor(getThemeColor(nightMode ? R.color.common_bg_night : R.color.common_bg));
        divider.setBackgroundColor(getThemeColor(nightMode ? R.color.common_divider_night : R.color.common_divider_dark));
        cancelView.setTextColor(getThemeColor(nightMode ? R.color.common_text_primary_night : R.color.common_text_primary));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    /**
     * Reports whether the dialog is showing, not the view's own visibility, so isShown tells
     * callers whether the menu is open.
     */
    @Override
    public boolean isShown() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Sums, per item, the larger of the top icon's intrinsic width and the label's measured text
     * width; padding and margins are not counted. E.g. 60 px icons with 80 px and 50 px texts give
     * 80 + 60 = 140.
     */
    private int measureItemsWidth(Map<Integer, OperationItem> items) {
        int width = 0;
        if(items == null || items.size() <= 0) {
            return width;
        }
        Set<Integer> keySet = items.keySet();
        for(Integer key : keySet) {
            OperationItem item = items.get(key);
            TextView child = item.label;
            int drawableWidth = 0;
            // Index 1 of the compound drawables is the top drawable set by setTopDrawable.
            Drawable drawable = child.getCompoundDrawables()[1];
            if(drawable != null) {
                drawableWidth = drawable.getIntrinsicWidth();
            }

            int textWidth = (int) child.getPaint().measureText((String) child.getText());
            width += Math.max(drawableWidth, textWidth);
        }
        return width;
    }

    /**
     * Only swaps icons and text color; the container widths set by layoutOperations stay as they
     * are.
     */
    private void refreshItemColors(Map<Integer, OperationItem> items) {
        if(items == null || items.size() <= 0) {
            return;
        }
        for(Map.Entry<Integer, OperationItem> entry : items.entrySet()) {
            OperationItem item = entry.getValue();
            setTopDrawable(item.label, nightMode ? item.nightIconRes : item.dayIconRes);
            item.label.setTextColor(getThemeColor(nightMode ? R.color.common_text_tertiary_night : R.color.common_text_tertiary));
        }
    }

    /**
     * Only primaryItems is touched, so the showX(false, ...) calls cannot remove custom buttons.
     */
    private void removeOperation(int id) {
        primaryItems.remove(id);
    }

    /**
     * Takes effect at once, including while the dialog is open.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        applyMode();
    }

    private void setTopDrawable(TextView textView, int iconRes) {
        Drawable icon = getResources().getDrawable(iconRes);
        // setCompoundDrawables draws nothing without bounds, so they are set to the intrinsic
        // size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        textView.setCompoundDrawables(null, icon, null, null);
    }

    /**
     * Rebuilds the row from the current maps on every call, so buttons added or removed since an
     * earlier show appear on the next one. Each call creates a new ZYDialog and replaces the
     * dialog reference.
     */
    public void show() {
        layoutOperations();
        dialog = ZYDialog.newDialog(getContext()).setRootView(this).setGravity(Gravity.BOTTOM).setCancelable(true).create();
        dialog.show();
    }

    private void layoutOperations() {
        // Clearing first is required because every container is added again below, and a view that
        // still has a parent cannot be added a second time.
        operationLayer.removeAllViews();
        int screenWidth = PluginRely.getDisplayWidth();
        int menuCount = primaryItems.size() + secondaryItems.size();
        switch(menuCount) {
            // A single button takes the whole screen width.
            case 1:
                addItems(primaryItems, screenWidth, true);
                addItems(secondaryItems, screenWidth, false);
                break;
            case 2:
                int totalWidth = measureItemsWidth(primaryItems) + measureItemsWidth(secondaryItems);
                // The free width is split into three equal gaps around the two buttons, e.g. a
                // 1080 px screen with items measuring 300 px gives spacers of (1080 - 300) / 3 =
                // 260 px.
                int spacerWidth = (int) ((screenWidth - totalWidth) / 3.0f);
                addSpacer(spacerWidth);
                if(primaryItems.size() == 2) {
                    addItemsWithSpacing(primaryItems, spacerWidth);
                } else if(primaryItems.size() == 1) {
                    // With one button of each kind, both go into a temporary TreeMap so they are
                    // laid out in ascending key order.
                    Map<Integer, OperationItem> mergedMap = new TreeMap<Integer, UGCOperationDialog.OperationItem>();
                    Map.Entry<Integer, OperationItem> primaryEntry = primaryItems.entrySet().iterator().next();
                    int primaryKey = primaryEntry.getKey();
                    mergedMap.put(primaryKey, primaryEntry.getValue());
                    Map.Entry<Integer, OperationItem> secondaryEntry = secondaryItems.entrySet().iterator().next();
                    Integer secondaryKey = secondaryEntry.getKey();
                    // 避免两个按钮的key相同而互相覆盖
                    if(primaryKey == secondaryKey) {
                        secondaryKey -= 1;
                    }
                    mergedMap.put(secondaryKey, secondaryEntry.getValue());
                    addItemsWithSpacing(mergedMap, spacerWidth);
                } else {
                    // Both buttons are custom.
                    addItemsWithSpacing(secondaryItems, spacerWidth);
                }
                break;
            case 3:
            case 4:
                // Buttons share the screen equally, e.g. 1080 / 3 = 360 px each.
                int itemWidth = (int) (screenWidth / ((float) menuCount));
                addItems(primaryItems, itemWidth, true);
                addItems(secondaryItems, itemWidth, false);
                break;
            default:
                // Zero buttons add nothing. Five or more each get the screen width divided by 4.5,
                // e.g. 1080 / 4.5 = 240 px, so five or more need more than the screen width.
                itemWidth = (int) (screenWidth / 4.5f);
                addItems(primaryItems, itemWidth, true);
                addItems(secondaryItems, itemWidth, false);
                break;
        }
    }

    /**
     * Each showX call with true registers a built-in button under its fixed ID, replacing any
     * earlier one with that ID; with false it removes that button and ignores the callback.
     */
    public UGCOperationDialog showCopy(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_COPY, R.drawable.icon_copy, R.drawable.icon_copy_dark, R.string.copy, callBack);
        } else {
            removeOperation(ID_COPY);
        }
        return this;
    }

    public UGCOperationDialog showDelete(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_DELETE, R.drawable.icon_delete, R.drawable.icon_delete_dark, R.string.delete, callBack);
        } else {
            removeOperation(ID_DELETE);
        }
        return this;
    }

    public UGCOperationDialog showEdit(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_EDIT, R.drawable.icon_edit, R.drawable.icon_edit_dark, R.string.edit, callBack);
        } else {
            removeOperation(ID_EDIT);
        }
        return this;
    }

    public UGCOperationDialog showInform(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_INFORM, R.drawable.icon_inform, R.drawable.icon_inform_dark, R.string.inform, callBack);
        } else {
            removeOperation(ID_INFORM);
        }
        return this;
    }

    public UGCOperationDialog showReply(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_REPLY, R.drawable.icon_reply, R.drawable.icon_reply_dark, R.string.reply, callBack);
        } else {
            removeOperation(ID_REPLY);
        }
        return this;
    }

    public UGCOperationDialog showShare(boolean isShow, Runnable callBack) {
        if(isShow) {
            addPrimaryOperation(ID_SHARE, R.drawable.icon_share, R.drawable.icon_share_dark, R.string.share, callBack);
        } else {
            removeOperation(ID_SHARE);
        }
        return this;
    }

    /**
     * Holds one button's views and both icon ids; only createOperation constructs it.
     */
    public class OperationItem {
        public TextView label;
        public FrameLayout container;
        public int dayIconRes;
        public int nightIconRes;

        private OperationItem() {}
    }
}
