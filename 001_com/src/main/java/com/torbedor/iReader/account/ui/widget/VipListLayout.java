/*
 * Builds a card row entirely in code. It has a rounded left-to-right gradient background and a
 * decorative image pinned right. Above them sits a RelativeLayout holding a ButtonBorderView at
 * the right edge and a vertical name and description column to its left. The card sets its own
 * RecyclerView.LayoutParams. nameView, descView and openButton are public and start empty, and the
 * button has no style until setButtonStyle is called.
 */
package com.torbedor.iReader.account.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class VipListLayout extends FrameLayout {

    public AppCompatTextView nameView;
    public AppCompatTextView descView;
    public ButtonBorderView openButton;

    public VipListLayout(Context context) {
        super(context);
        initViews();
    }

    /**
     * Every constructor calls this once. Several dimensions serve more than one role; for example,
     * bgRadius also sets the gap above descView.
     */
    private void initViews() {
        int bgMargin = getResources().getDimensionPixelOffset(R.dimen.dp_20);
        int bgRadius = getResources().getDimensionPixelSize(R.dimen.dp_8);
        int buttonToNameMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dp_16);
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.dp_12);
        int buttonMinWidth = getResources().getDimensionPixelOffset(R.dimen.dp_72);
        int buttonTextSize = getResources().getDimensionPixelSize(R.dimen.sp_12);
        int nameTextSize = getResources().getDimensionPixelSize(R.dimen.sp_18);
        // A MarginLayoutParams subclass is needed for the margins below to apply: dp_20 on left
        // and right and dp_16 on top.
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gradient runs from color_9EC7FF on the left to color_5788D9 on the right, with
        // corners rounded by the dp_8 value.
        setBackgroundDrawable(Util.getShapeRoundGradientBg(bgRadius, GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                getResources().getColor(R.color.color_9EC7FF), getResources().getColor(R.color.color_5788D9)
        }));
        layoutParams.leftMargin = bgMargin;
        layoutParams.rightMargin = bgMargin;
        layoutParams.topMargin = verticalPadding;
        setLayoutParams(layoutParams);
        // Added first, so it draws beneath the content added after it, and gravity RIGHT pins it
        // to the right edge at its intrinsic size.
        ImageView bgImg = new ImageView(getContext());
        bgImg.setImageResource(R.drawable.icon_vip_list_bg);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.RIGHT;
        addView(bgImg, lp1);
        RelativeLayout relative = new RelativeLayout(getContext());
        // The row is inset by the dp_16 value at the sides and the dp_20 value at top and bottom.
        FrameLayout.LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        lp2.leftMargin = verticalPadding;
        lp2.rightMargin = verticalPadding;
        lp2.topMargin = bgMargin;
        lp2.bottomMargin = bgMargin;
        addView(relative, lp2);
        openButton = new ButtonBorderView(getContext());
        // The id has to be set before lp4 refers to it, because LEFT_OF is resolved by id among
        // the RelativeLayout's children.
        openButton.setId(R.id.id_vip_list_open_button);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams
                .WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp3.addRule(RelativeLayout.CENTER_VERTICAL);
        openButton.setMinWidth(buttonMinWidth);
        openButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        // Uses dp_12 for the left and right padding and dp_4 for the top and bottom padding.
        openButton.setPadding(horizontalPadding, buttonToNameMargin, horizontalPadding, buttonToNameMargin);
        relative.addView(openButton, lp3);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams
                .WRAP_CONTENT);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Anchoring to both the parent's left edge and the button's left edge bounds the column
        // between them, so long names ellipsize before reaching the button.
        lp4.addRule(RelativeLayout.LEFT_OF, openButton.getId());
        lp4.addRule(RelativeLayout.CENTER_VERTICAL);
        relative.addView(linearLayout, lp4);
        nameView = new AppCompatTextView(getContext());
        nameView.setId(R.id.id_vip_list_name);
        nameView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        nameView.setSingleLine();
        // Fake bold thickens the glyphs through the Paint without needing a bold typeface.
        nameView.getPaint().setFakeBoldText(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(nameView, lp5);
        descView = new AppCompatTextView(getContext());
        descView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        // The description shares the sp_12 size used for the button text.
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        descView.setSingleLine();
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap between name and description is the dp_8 value that also serves as the
        // background corner radius.
        lp6.topMargin = bgRadius;
        linearLayout.addView(descView, lp6);
    }

    public VipListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VipListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
