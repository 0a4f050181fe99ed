/*
 * Builds a download list row entirely in code. It is a FrameLayout holding a horizontal content
 * row (cover, a weighted text column and a close-icon button), a ThreeStateCheckBox laid over its
 * left edge, and a thin divider pinned to the bottom. Every child view is a public field, so
 * holders fill text, toggle visibility and attach listeners directly. Each constructor chains to
 * the three-argument one, which builds everything in initViews. Sizes come from dimension
 * resources resolved once into static constants, and from dipToPixel values computed per instance.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;
import com.torbedor.iReader.ui.view.widget.TextViewTwoLinesTruncateMiddle;

public class DownloadItemLayout extends FrameLayout {
    // 布局常量
    public static final int CHECKBOX_WIDTH = PluginRely.getDimen(R.dimen.dp_35);
    /**
     * These static sizes are resolved through PluginRely when the class is first initialised, and
     * are then shared by all rows.
     */
    public static final int ICON_WIDTH = PluginRely.getDimen(R.dimen.dp_30);
    public static final int SPACING_16 = PluginRely.getDimen(R.dimen.dp_16);
    public static final int SPACING_11 = PluginRely.getDimen(R.dimen.dp_11);
    public static final int SPACING_8 = PluginRely.getDimen(R.dimen.dp_8);
    public static final int SPACING_6 = PluginRely.getDimen(R.dimen.dp_6);
    public static final int SPACING_5 = PluginRely.getDimen(R.dimen.dp_5);
    public static final int LINE_WIDTH = PluginRely.getDimen(R.dimen.dp_1);

    public LinearLayout contentLayout;
    public BookCoverView coverView;
    public TextView titleView;
    public TextViewTwoLinesTruncateMiddle subtitleView;
    public TextView nameView;
    public TextView statusView;
    public TextView countView;
    public ImageView moreView;
    public ThreeStateCheckBox checkBox;
    public View dividerView;
    public ImageView statusIconView;
    // 常量颜色
    public static final int STATUS_COLOR = Color.parseColor("#8FC2EF");
    /**
     * The divider height is capped at 2 px; for example, if dp_1 resolves to 3 px, the divider is
     * 2 px tall.
     */
    public static final int DIVIDER_HEIGHT = Math.min(LINE_WIDTH, 2);
    public DownloadItemLayout(Context context) {
        this(context, null);
    }

    public DownloadItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors land here, so initViews runs exactly once per instance.
     */
    public DownloadItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // 设置整体布局
        setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));

        // Unlike the static constants, these are converted from dp for each instance.
        int padding20 = Util.dipToPixel(20);
        int padding16 = Util.dipToPixel(16);
        int padding15 = Util.dipToPixel(15);
        int padding12 = Util.dipToPixel(12);
        int padding4 = Util.dipToPixel(4);
        // 内容布局
        contentLayout = new LinearLayout(context);
        // The ids let holders or other code find children by resource id.
        contentLayout.setId(R.id.ll_download_content);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentParams);
        addView(contentLayout);

        // 封面视图
        coverView = new BookCoverView(context);
        coverView.setId(R.id.iv_download_cover);
        // The cover is fixed at 48dp wide.
        coverView.setCoverWidth(Util.dipToPixel(48),true);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Each margin subtracts the cover's drawn shadow, so the visible cover sits 12dp or 20dp
        // from its neighbours; for example, a 60 px left padding with a 6 px shadow gives a 54 px
        // leftMargin.
        coverParams.rightMargin = padding12 - coverView.getShadowHor();
        coverParams.leftMargin = padding20 - coverView.getShadowHor();
        coverParams.topMargin = padding12 - coverView.getShadowHeightTop();
        coverParams.bottomMargin = padding12 - coverView.getShadowHeightBottom();
        coverView.setLayoutParams(coverParams);
        contentLayout.addView(coverView);

        // 文本内容布局
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 makes the text column take whatever width the cover and the icon
        // leave.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT
        );
        textParams.weight = 1;
        textLayout.setLayoutParams(textParams);
        contentLayout.addView(textLayout);

        // 标题视图
        titleView = new TextView(context);
        titleView.setId(R.id.tv_download_title);
        titleView.setTextColor(0xff222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setLines(1);
        // A middle ellipsis keeps both the start and the end of a long title visible on its single
        // line.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        textLayout.addView(titleView, titleParams);

        // 副标题视图
        subtitleView = new TextViewTwoLinesTruncateMiddle(getContext());
        subtitleView.setTextColor(0xff222222);
        subtitleView.setVisibility(GONE);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        LinearLayout.LayoutParams subTitleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        textLayout.addView(subtitleView, subTitleParams);

        // 名称视图
        nameView = new TextView(context);
        nameView.setId(R.id.tv_download_name);
        // The name line sits 4dp below the title, on one line, and is cut at the end.
        nameView.setTextColor(getResources().getColor(R.color.colorMinorDisable));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        nameParams.topMargin = padding4;
        textLayout.addView(nameView, nameParams);


        // 状态信息行布局
        LinearLayout statusLayout = new LinearLayout(context);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The status row gets 4dp above and below, which also sets part of the row's height.
        statusLayoutParams.topMargin = padding4;
        statusLayoutParams.bottomMargin = padding4;
        statusLayout.setLayoutParams(statusLayoutParams);
        textLayout.addView(statusLayout);

        // 状态视图
        statusView = new TextView(context);
        statusView.setId(R.id.tv_download_status);
        statusView.setTextColor(STATUS_COLOR);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Fixed default label, shown until a holder sets other text.
        statusView.setText("已下载");
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        statusParams.rightMargin = SPACING_6;
        statusLayout.addView(statusView, statusParams);

        // 计数视图
        countView = new TextView(context);
        countView.setId(R.id.tv_download_count);
        countView.setTextColor(0xffb3b3b3);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // Match-parent width lets the count take the rest of the status row after the status
        // label.
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        countParams.rightMargin = SPACING_6;
        statusLayout.addView(countView, countParams);

        // 更多操作按钮
        moreView = new ImageView(context);
        moreView.setId(R.id.iv_download_more);
        // The icon is ICON_WIDTH wide and spans the content height; its 8dp side padding shrinks
        // the drawn image inside that width.
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                ICON_WIDTH,
                LayoutParams.MATCH_PARENT
        );
        moreParams.gravity = Gravity.CENTER;
        moreParams.leftMargin = SPACING_8;
        moreParams.rightMargin = padding15;
        moreView.setLayoutParams(moreParams);
        moreView.setPadding(SPACING_8, padding4, SPACING_8, padding4);
        // The bitmap is fetched through VolleyLoader by resource id rather than set as a drawable
        // resource.
        moreView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_close_light));
        contentLayout.addView(moreView);

        // 复选框
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.cb_download);
        // Inside this FrameLayout subclass, LayoutParams means FrameLayout.LayoutParams, so
        // gravity and margins here position the checkbox over the content row.
        LayoutParams checkBoxParams = new LayoutParams(
                CHECKBOX_WIDTH,
                LayoutParams.WRAP_CONTENT
        );
        checkBoxParams.leftMargin = padding16;
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;
        checkBox.setLayoutParams(checkBoxParams);
        // Added after the content row, so the checkbox is drawn on top of the cover area, 16dp in
        // and vertically centred.
        addView(checkBox);

        // 分割线
        dividerView = new View(context);
        dividerView.setId(R.id.download_divider);
        // The divider is also a FrameLayout child, pinned to the bottom with 20dp insets and drawn
        // over the content.
        LayoutParams dividerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                DIVIDER_HEIGHT
        );
        dividerParams.gravity = Gravity.BOTTOM;
        dividerParams.leftMargin = padding20;
        dividerParams.rightMargin = padding20;
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(0xffeeeeee);
        addView(dividerView);
    }
}
