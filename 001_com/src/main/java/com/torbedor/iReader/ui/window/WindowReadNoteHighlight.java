/*
 * Draws a tappable box with a right-arrow icon over a given rectangle, grown by a fixed padding on
 * every side, and reports taps to a listener as a single menu id. The constructor stores the
 * rectangle, the listener and the padding, and build later reads them to create and place the
 * frame, so they must be set before build runs. contains tests a point against that frame's
 * laid-out bounds, so it needs build to have run first.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/** 在指定区域上显示带箭头的圆角背景，可点击 */
public class WindowReadNoteHighlight extends AbsWindow {

    /**
     * Area the arrow box covers; its left and top, minus the padding, become the frame's margins.
     * A null constructor argument is replaced by an empty RectF, so this field is not null after
     * construction.
     */
    public RectF highlightRect;
    public OnNoteHighlightClickListener clickListener;
    public FrameLayout highlightFrame;
    /**
     * Padding in pixels, from 5 dip, added on each side of the frame around the arrow image.
     */
    public int padding;

    public interface OnNoteHighlightClickListener {
        // 选项菜单
        int MENU_ID_NAVI_ICON = 1;

        /**
         * Called with MENU_ID_NAVI_ICON when the frame is tapped.
         */
        void onClick(int menuId);

    }

    public WindowReadNoteHighlight(Context context, RectF rect, OnNoteHighlightClickListener listener) {
        super(context);
        highlightRect = rect;
        if (highlightRect == null) {
            highlightRect = new RectF();
        }
        clickListener = listener;
        // The enter and close animation hooks below are empty, so the box appears and disappears
        // without animation.
        disableAnimation();
        padding = Util.dipToPixel(5);
    }

    @Override
    public void build(int which) {
        super.build(which);
        addHighlightView();
    }

    private void addHighlightView() {
        // Sizes are truncated to int. For example, with rect (100.7, 200.2, 160.9, 230.0) and a
        // padding of 10 px, the image is 60x29 and the frame is 80x49, placed at margins 90 and
        // 190.
        int highlightWidth = (int) highlightRect.width();
        int highlightHeight = (int) highlightRect.height();

        highlightFrame = new FrameLayout(getContext());
        highlightFrame.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams frameLayoutParams =
                new RelativeLayout.LayoutParams(highlightWidth + padding * 2, highlightHeight + padding * 2);
        // Shifting the frame back by the padding lines the inner image up with the rectangle's
        // truncated left and top.
        frameLayoutParams.leftMargin = (int) highlightRect.left - padding;
        frameLayoutParams.topMargin = (int) highlightRect.top - padding;
        highlightFrame.setLayoutParams(frameLayoutParams);
        addRoot(highlightFrame);

        int cornerLevel = Util.dipToPixel(2);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(cornerLevel);
        gradientDrawable.setColor(0xB3000000);

        ImageView rightArrowImageView = new ImageView(getContext());
        rightArrowImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightArrowImageView.setImageResource(R.drawable.arrow_right_white);
        rightArrowImageView.setBackgroundDrawable(gradientDrawable);
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(highlightWidth, highlightHeight);
        rightArrowImageView.setLayoutParams(imageViewLayoutParams);

        highlightFrame.addView(rightArrowImageView);

        // With no listener, the frame's click handler is cleared and build ends here.
        if (clickListener == null) {
            highlightFrame.setOnClickListener(null);
            return;
        }
        highlightFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickListener.onClick(OnNoteHighlightClickListener.MENU_ID_NAVI_ICON);
            }
        });
    }

    @Override
    public void onEnterAnimation() {

    }

    @Override
    public void onCloseAnimation() {

    }

    @Override
    public boolean contains(float x, float y) {
        // Uses the frame's current left, top, right and bottom, which are relative to its parent.
        // The coordinates are truncated to int, and Rect.contains excludes the right and bottom
        // edges.
        Rect rect = new Rect(highlightFrame.getLeft(), highlightFrame.getTop(),
                highlightFrame.getRight(), highlightFrame.getBottom());
        return rect.contains((int) x, (int) y);
    }

}
