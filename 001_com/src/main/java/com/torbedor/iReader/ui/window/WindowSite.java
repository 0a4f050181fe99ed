package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * A popup window whose body sits at a fixed place on the screen: x, y, width and height in px.
 * It opens by growing out of a pivot point and closes by shrinking back into it; the pivot is
 * given as fractions of the body's width and height (see setWindowPivotY).
 */
public class WindowSite extends AbsWindow {

    public static final int ANIM_DURATION = 200;

    public int siteX;
    public int siteY;
    public int siteWidth;
    public int siteHeight;
    public View mBodyView;
    public float pivotXFraction = 0.5f;
    public float pivotYFraction = 0.5f;
    public Rect mTempRect = new Rect();

    public WindowSite(Context context, int x, int y, int width, int height) {
        super(context);
        siteX = x;
        siteY = y;
        siteWidth = width;
        siteHeight = height;
    }

    public void setBodyView(View bodyView) {
        mBodyView = bodyView;
    }

    /**
     * pivotY 1 grows the body upward from its bottom edge, 0 downward from its top edge; pivotX
     * is the point along its width (0 left, 1 right), e.g. where the text it points at lies.
     */
    public void setWindowPivotY(float pivotY, float pivotX) {
        pivotYFraction = pivotY;
        pivotXFraction = pivotX;
    }

    @Override
    public void build(int windowId) {
        super.build(windowId);
        enableAnimation();
        if (mBodyView == null) {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(siteWidth, siteHeight);
        params.leftMargin = siteX;
        params.topMargin = siteY;
        mBodyView.setLayoutParams(params);
        addRoot(mBodyView);
    }

    @Override
    public boolean contains(float x, float y) {
        if (mBodyView == null) {
            return false;
        }
        mTempRect.set(mBodyView.getLeft(), mBodyView.getTop(), mBodyView.getRight(), mBodyView.getBottom());
        return mTempRect.contains((int) x, (int) y);
    }

    @Override
    public void onEnterAnimation() {
        onOpenAnimation(mBodyView, createScale(0f, 1f));
    }

    @Override
    public void onCloseAnimation() {
        onCloseAnimation(mBodyView, createScale(1f, 0f));
    }

    private Animation createScale(float from, float to) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, pivotXFraction, Animation.RELATIVE_TO_SELF, pivotYFraction);
        animation.setDuration(ANIM_DURATION);
        return animation;
    }
}
