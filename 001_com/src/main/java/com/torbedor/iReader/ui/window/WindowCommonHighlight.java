/*
 * Places a caller-supplied content view in a bubble next to a text selection given by two points,
 * and chooses above or below the selection from the space available. build sizes and positions a
 * DictHighlightFrameLayout, wraps the content in a ScrollView so a shortened bubble can still
 * scroll, and starts an open animation. contains then limits touch handling to the bubble's
 * bounds.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

/*
 * 提供自定义高亮窗口展示
 */
public class WindowCommonHighlight extends AbsWindow {

    /** 正文内容 */
    public View mContentView;
    /** 正文内容宽度 */
    public int mContentWidth;
    /** 正文内容高度 */
    public int mContentHeight;

    /** 弹窗距屏幕的间距 */
    public final static int POPUP_MIN_HEIGHT = PluginRely.getDimen(R.dimen.dp_32);
    /** 气泡内容背景与内容的间距 */
    public static final int PADDING = CONSTANT.DP_8;
    /** 内容距离屏幕左右边界的间距 */
    public static final int SCREEN_MARGIN = CONSTANT.DP_16;

    /**
     * mPoint1 is read as the selection's top-left edge and mPoint2 as its bottom-right edge; the
     * bubble is centred horizontally between their x values.
     */
    public TwoPointF mTwoPointF;
    public DictHighlightFrameLayout mContainerLayout;
    public Rect mTempRect;

    public WindowCommonHighlight(Context context, View contentView, int contentWidth, int contentHeight, TwoPointF twoPointF) {
        super(context);
        mContentView = contentView;
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;
        mTwoPointF = twoPointF;
        mTempRect = new Rect();
    }

    /**
     * The widest content that fits once both screen margins and both inner paddings are taken off
     * the display width; it matches the clamp on width in build.
     */
    public static int getContentMaxWidth() {
        return DeviceInfor.DisplayWidth() - SCREEN_MARGIN * 2 - PADDING * 2;
    }

    @Override
    public void onCloseAnimation() {
    }

    @Override
    public void onEnterAnimation() {
    }

    /**
     * Animation is disabled for this window and replaced by a view animation on the bubble
     * container at the end of build.
     */
    @Override
    public void build(int id) {
        super.build(id);
        disableAnimation();
        Context context = getContext();
        mContainerLayout = new DictHighlightFrameLayout(context);

        // The bubble width is the content plus padding on both sides, capped at the display width
        // minus both screen margins.
        int width = mContentWidth + PADDING * 2;
        int M_WIDTH = DeviceInfor.DisplayWidth() - SCREEN_MARGIN * 2;
        if (width > M_WIDTH) {
            width = M_WIDTH;
        }

        // The full bubble height includes the triangle pointer, and maxTop is where its top would
        // be if it ended 2 dp above the selection.
        int height = mContentHeight + PADDING * 2 + DictHighlightFrameLayout.getTriangleHeight();
        int maxTop = (int) mTwoPointF.mPoint1.y - height - CONSTANT.DP_2;
        int top;
        boolean showTop;
        // The bubble goes above when that still leaves more than POPUP_MIN_HEIGHT at the top of
        // the screen.
        if (maxTop > POPUP_MIN_HEIGHT) {
            //展示上边
            showTop = true;
            top = maxTop;
        } else {
            int displayHeight = DeviceInfor.DisplayHeight();
            // Otherwise it goes on the side with more room. Above means pinning the top at
            // POPUP_MIN_HEIGHT and shrinking the height to end 2 dp over the selection; below
            // means starting 2 dp under the selection and capping the height so POPUP_MIN_HEIGHT
            // stays free at the bottom.
            showTop = mTwoPointF.mPoint1.y > displayHeight - mTwoPointF.mPoint2.y;
            if (showTop) {
                //比较上下，如果上边大下边less
                maxTop = POPUP_MIN_HEIGHT;
                height = (int) mTwoPointF.mPoint1.y - CONSTANT.DP_2 - maxTop;
                top = maxTop;
            } else {
                top = (int) mTwoPointF.mPoint2.y + CONSTANT.DP_2;
                int bottomHeight = displayHeight - top - POPUP_MIN_HEIGHT;
                if (height > bottomHeight) {
                    //窗口下方空间不够，缩小高度
                    height = bottomHeight;
                }
            }
        }

        float centerX = mTwoPointF.mPoint1.x + ((mTwoPointF.mPoint2.x - mTwoPointF.mPoint1.x) / 2);
        // The bubble is centred on the selection and then clamped to the margins; for example, a
        // 400-wide bubble centred at x=100 gives left -100, which is raised to SCREEN_MARGIN.
        int left = (int) (centerX - width / 2);
        int minLeft = SCREEN_MARGIN;
        int maxLeft = DeviceInfor.DisplayWidth() - width - minLeft;
        if (left < minLeft) {
            left = minLeft;
        } else if (left > maxLeft) {
            left = maxLeft;
        }

        mContainerLayout.setTwoPointF(mTwoPointF);
        // 1 means the popup sits below the selection (triangle on top), 0 above it.
        mContainerLayout.setPosition(showTop ? 0 : 1);
        mContainerLayout.setParamsLeft(left);

        // The content is wrapped in a ScrollView with the bubble's inner padding, so a height
        // shortened above still lets the whole content be scrolled.
        ScrollView mPopupView = new ScrollView(context);
        mPopupView.setLayoutParams(new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
        mPopupView.setPadding(PADDING, PADDING, PADDING, PADDING);
        mPopupView.addView(mContentView);
        mPopupView.setVerticalScrollBarEnabled(false);

        mContainerLayout.addView(mPopupView);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        mContainerLayout.setLayoutParams(params);
        addRoot(mContainerLayout);
        Animation intent = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        intent.setDuration(300L);
        mContainerLayout.startAnimation(intent);
    }

    /**
     * Only touches inside the bubble's laid-out bounds count as inside; the rect is reused to
     * avoid allocating on every touch.
     */
    @Override
    public boolean contains(float x, float y) {
        mTempRect.set(mContainerLayout.getLeft(), mContainerLayout.getTop(), mContainerLayout.getRight(), mContainerLayout.getBottom());
        return mTempRect.contains((int) x, (int) y);
    }
}
