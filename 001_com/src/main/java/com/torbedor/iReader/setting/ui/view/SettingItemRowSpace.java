/*
 * A settings row whose right side holds three image buttons for the fresh, publish and default
 * reading styles. Each button is matched to a ConfigMgr style by its resolved name and tagged with
 * that style's Config_Read_Summary. selectedIcon tracks the chosen button. A tap moves it,
 * refreshes the selected states, and passes the tagged summary to the OnStyleSelectListener given
 * to setListener. applyNightMode switches the backgrounds to night drawables and turns on color
 * tints for the selected and unselected buttons.
 */
package com.torbedor.iReader.setting.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.theme.loader.ThemeManager;

import java.util.Map;
import java.util.Set;

public class SettingItemRowSpace extends SettingItemView {
    public ImageView freshStyleIcon;
    public ImageView publishStyleIcon;
    public ImageView defaultStyleIcon;
    /**
     * Null until a style's file matches the style saved in the read config, and then no button
     * shows as selected.
     */
    public ImageView selectedIcon;
    public OnStyleSelectListener listener;
    /**
     * Only applyNightMode sets this. While false, updateSelection applies no tint.
     */
    public boolean nightMode = false;
    /**
     * These colors are only read while nightMode is true, by which point applyNightMode has
     * replaced both.
     */
    public int unselectedColor = -1;
    public int selectedColor = -1;

    public SettingItemRowSpace(Context context) {
        super(context);
    }

    @Override
    public View createRightView() {
        setBackgroundColor(PluginRely.getColor(R.color.common_bg));
        Context context = getContext();
        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setPadding(0, 0, CONSTANT.DP_12, 0);
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        int width = PluginRely.getDimen(R.dimen.dp_52);
        int height = PluginRely.getDimen(R.dimen.dp_28);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(width, height);
        // Each button is 52x28dp with an 8dp margin on both sides, so adjacent buttons sit 16dp
        // apart.
        itemLp.rightMargin = itemLp.leftMargin = CONSTANT.DP_8;
        freshStyleIcon = new ImageView(context);
        freshStyleIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        freshStyleIcon.setBackgroundResource(R.drawable.selector_text_round_bg);
        rightLayout.addView(freshStyleIcon, itemLp);
        publishStyleIcon = new ImageView(context);
        publishStyleIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        publishStyleIcon.setBackgroundResource(R.drawable.selector_text_round_bg);
        rightLayout.addView(publishStyleIcon, itemLp);
        defaultStyleIcon = new ImageView(context);
        defaultStyleIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        defaultStyleIcon.setBackgroundResource(R.drawable.selector_text_round_bg);
        rightLayout.addView(defaultStyleIcon, itemLp);
        // loadStyles runs after all three buttons exist, because it sets images, tags and
        // selection on them.
        loadStyles();
        return rightLayout;
    }

    @Override
    public void applyNightMode() {
        nightMode = true;
        super.applyNightMode();
        defaultStyleIcon.setBackgroundResource(R.drawable.selector_night_text_round_bg);
        publishStyleIcon.setBackgroundResource(R.drawable.selector_night_text_round_bg);
        freshStyleIcon.setBackgroundResource(R.drawable.selector_night_text_round_bg);
        // Both tint colors are fetched before updateSelection, which applies them.
        unselectedColor = ThemeManager.getInstance().getColor(R.color.nightReadIcon);
        selectedColor = ThemeManager.getInstance().getColor(R.color.nightColorAccent);
        updateSelection();
    }

    /**
     * The buttons must already exist, since the listener is attached to them here.
     */
    public void setListener(OnStyleSelectListener listener) {
        this.listener = listener;
        freshStyleIcon.setOnClickListener(styleClickListener);
        publishStyleIcon.setOnClickListener(styleClickListener);
        defaultStyleIcon.setOnClickListener(styleClickListener);
    }

    private void loadStyles() {
        Map<String, Config_Read_Summary> styles = ConfigMgr.getInstance().getStyles();
        // If the style map is empty, it is loaded once and read again. If it is still empty, the
        // buttons stay blank and untagged.
        if (styles == null || styles.size() == 0) {
            ConfigMgr.getInstance().load();
        }
        styles = ConfigMgr.getInstance().getStyles();
        // The saved value is a style file name and is compared against summary.file below.
        String savedStyle = ConfigMgr.getInstance().getReadConfig().mUseStyle;
        if (styles == null || styles.size() == 0) {
            return;
        }
        Set<String> keys = styles.keySet();
        for (String key : keys) {
            Config_Read_Summary summary = styles.get(key);
            // A style is matched purely by its resolved display name; any name other than the
            // three handled here gets no button.
            String name = APP.getString(summary.name, APP.getString(R.string.def));
            // User-made themes get no icon here
            if (summary.file.startsWith("theme_user")) {
                continue;
            }
            ImageView icon = null;
            // This initial value is never used, because every branch that sets an icon also sets
            // the drawable.
            int drawableId = R.drawable.selector_read_style3;
            if (name.equals(APP.getString(R.string.def))) {
                icon = defaultStyleIcon;
                drawableId = R.drawable.selector_read_style4;
            } else if (name.equals(APP.getString(R.string.publish))) {
                icon = publishStyleIcon;
                drawableId = R.drawable.selector_read_style3;
            } else if (name.equals(APP.getString(R.string.fresh))) {
                icon = freshStyleIcon;
                drawableId = R.drawable.selector_read_style2;
            }
            if (icon != null) {
                icon.setImageResource(drawableId);
                // The tag carries the summary that the click listener reports.
                icon.setTag(summary);
                if (summary.file.equals(savedStyle)) {
                    selectedIcon = icon;
                    icon.setSelected(true);
                }
            }
        }
    }

    private void updateSelection() {
        defaultStyleIcon.setSelected(selectedIcon == defaultStyleIcon);
        publishStyleIcon.setSelected(selectedIcon == publishStyleIcon);
        freshStyleIcon.setSelected(selectedIcon == freshStyleIcon);
        if (nightMode) {
            // In night mode the selected button gets the accent tint and the other two get the
            // icon tint.
            defaultStyleIcon.setColorFilter(selectedIcon == defaultStyleIcon ? selectedColor : unselectedColor);
            publishStyleIcon.setColorFilter(selectedIcon == publishStyleIcon ? selectedColor : unselectedColor);
            freshStyleIcon.setColorFilter(selectedIcon == freshStyleIcon ? selectedColor : unselectedColor);
        }
    }

    public View.OnClickListener styleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the already selected button neither changes the state nor calls the
            // listener.
            if (v == selectedIcon) {
                return;
            }
            selectedIcon = (ImageView) v;
            updateSelection();
            // An untagged button still takes the selection but notifies nobody. This happens when
            // no style matched it.
            if (listener != null && v.getTag() instanceof Config_Read_Summary) {
                listener.onStyleSelected((Config_Read_Summary) v.getTag());
            }
        }
    };

    public SettingItemRowSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingItemRowSpace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = 21)
    public SettingItemRowSpace(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface OnStyleSelectListener {
        void onStyleSelected(Config_Read_Summary summary);
    }
}
