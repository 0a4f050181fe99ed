/*
 * Guide overlay popup that fades its content in whenever it is shown and stops that fade when it
 * is dismissed. Each show override first calls the PopupWindow method and then fadeIn. fadeIn
 * keeps its animator in alphaAnimator so that dismiss can cancel it before closing the window.
 */
package com.torbedor.iReader.guide.function.ui;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 引导页蒙层
 * */
public class GuidePop extends AbsGuidePop {

    /**
     * The same view given to the superclass as content, and the target of the fade.
     */
    public View view;

    public int position;
    public int mSN;

    public ObjectAnimator alphaAnimator;

    public GuidePop(View v) {
        super(v);
        view = v;
    }

    public GuidePop(View v, int width, int height) {
        super(v, width, height);
        view = v;
    }

    public GuidePop(View v, int width, int height, boolean focusable) {
        super(v, width, height, focusable);
        view = v;
    }

    // 渐变动画
    private void fadeIn() {
        // Alpha goes from 0 to 1 over 400 ms. Each show creates a new animator and overwrites the
        // previous reference.
        alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        alphaAnimator.setDuration(400);
        alphaAnimator.start();
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        fadeIn();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        fadeIn();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // If showing throws, the exception is only printed, and fadeIn is skipped because it comes
        // after the failing call.
        try {
            super.showAtLocation(parent, gravity, x, y);
            fadeIn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
            super.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
