/*
 * A list row that shows a text label on the left and a check icon on the right, tinting the label
 * with the accent color and showing the icon while the row is selected. initViews builds both
 * children in each constructor, choosing night colors only when APP reports the reading page and
 * night mode is on. setData sets the label, and setSelected updates colors and icon only when the
 * selection really changes.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

@VersionCode(11800)
public class LineItemWithSelectFrameLayout extends FrameLayout {
    public TextView textView;
    public ImageView checkIcon;
    /**
     * Both colors are read once at construction, so a later night mode change does not recolor an
     * existing row.
     */
    public int selectedColor;
    public int normalColor;

    public LineItemWithSelectFrameLayout(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LineItemWithSelectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LineItemWithSelectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LineItemWithSelectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Night colors need both the reading page and the night setting; elsewhere the day colors
        // are used.
        boolean isNight = APP.isReadingPage() && ConfigMgr.getInstance().getGeneralConfig().mReadNightMode;
        normalColor = APP.getResources().getColor(isNight ? R.color.common_text_secondary_night : R.color.common_text_secondary);
        selectedColor = APP.getResources().getColor(isNight ? R.color.common_accent_night : R.color.common_accent);
        setBackgroundResource(R.drawable.select_common_bg_click);
        int pandding = PluginRely.getDimen(R.dimen.dp_16);
        Context context = getContext();
        textView = new TextView(context);
        textView.setTextColor(normalColor);
        // Size is in pixels, the sum of the two dimension constants.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CONSTANT.DP_12 + CONSTANT.DP_2);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        lp.leftMargin = pandding;
        textView.setLayoutParams(lp);
        addView(textView);

        checkIcon = new ImageView(context);
        // INVISIBLE rather than GONE keeps the icon's space reserved while unselected.
        checkIcon.setVisibility(INVISIBLE);
        Drawable drawable = Util.getSelectorDrawable(R.drawable.gou_accent, isNight, false);
        checkIcon.setImageDrawable(drawable);
        // The icon is a fixed 24 dp square at the right edge, inset by the same 16 dp as the label
        // on the left.
        lp = new LayoutParams(CONSTANT.DP_24, CONSTANT.DP_24);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.rightMargin = pandding;
        checkIcon.setLayoutParams(lp);
        addView(checkIcon);
    }

    public void setData(String data) {
        textView.setText(data);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // A wrap-content height is replaced with the 48 dp dimension, writing into the caller's
        // params object; any other height is kept.
        if (params.height == LayoutParams.WRAP_CONTENT)
            params.height = PluginRely.getDimen(R.dimen.dp_48);
        super.setLayoutParams(params);
    }

    @Override
    public void setSelected(boolean selected) {
        // Computed before super.setSelected, which updates isSelected.
        boolean changed = isSelected() != selected;
        super.setSelected(selected);
        // Repeating the current value leaves text color and icon untouched.
        if (changed) {
            textView.setTextColor(selected ? selectedColor : normalColor);
            checkIcon.setVisibility(selected ? VISIBLE : INVISIBLE);
        }
    }
}
