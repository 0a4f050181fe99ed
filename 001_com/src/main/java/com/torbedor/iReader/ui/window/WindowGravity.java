/*
 * Places one body view inside the window according to a gravity value, and picks matching enter
 * and exit animations. Callers set the body view and gravity, and optionally custom animations,
 * before build, because build reads both to decide where the view goes. Top and bottom hand the
 * view to addTitleBar and addButtom. The vertical-centre left, right and centre cases give it
 * wrap-content RelativeLayout rules and pass it to addRoot.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;

public class WindowGravity extends WindowBase {
    public Animation closeAnimation;
    /**
     * One of the android.view.Gravity constants or combinations matched in build and in the
     * animation hooks; defaults to 0, which matches no case.
     */
    public int gravity;
    public View mBodyView;
    public Animation startAnimation;

    public WindowGravity(Context context) {
        super(context);
    }

    public WindowGravity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowGravity(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void build(int type) {
        super.build(type);
        enableAnimation();
        // Gravity is matched by exact value, so other combinations such as Gravity.START or
        // TOP|LEFT match no case and the body view is never added. A null body view throws
        // NullPointerException in the three layout cases.
        switch (gravity) {
            case Gravity.TOP:
                addTitleBar(mBodyView);
                break;
            case Gravity.BOTTOM:
                addButtom(mBodyView);
                break;
            // No ALIGN_PARENT rule is added here, so the view sits at the RelativeLayout's default
            // left edge, centred vertically.
            case Gravity.CENTER_VERTICAL | Gravity.LEFT: {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                mBodyView.setLayoutParams(lp);
                addRoot(mBodyView);
            }
            break;
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT: {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBodyView.setLayoutParams(lp);
                addRoot(mBodyView);
            }
            break;
            // Gravity.CENTER is CENTER_VERTICAL|CENTER_HORIZONTAL, so only that exact combination
            // reaches this case.
            case Gravity.CENTER: {
                // 居中显示
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mBodyView.setLayoutParams(lp);
                addRoot(mBodyView);
            }
            break;
        }
    }

    public View getBodyView() {
        return mBodyView;
    }

    @Override
    public void onCloseAnimation() {
        // Only top and bottom gravities animate on close. A non-null closeAnimation replaces the
        // default slide-out resource; otherwise the resource is loaded anew on each call.
        switch (gravity) {
            case Gravity.TOP:
                onCloseTitleAnimation(closeAnimation == null
                        ? AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top) : closeAnimation);
                break;
            case Gravity.BOTTOM:
                onCloseButtomAnimation(closeAnimation == null
                        ? AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit) : closeAnimation);
                break;
        }
    }

    @Override
    public void onEnterAnimation() {
        // Mirrors onCloseAnimation: only top and bottom animate, and a non-null startAnimation
        // overrides the default enter resource.
        switch (gravity) {
            case Gravity.TOP:
                onStartTitleAnimation(startAnimation == null
                        ? AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top) : startAnimation);
                break;
            case Gravity.BOTTOM:
                onStartButtomAnimation(startAnimation == null
                        ? AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter) : startAnimation);
                break;
        }
    }

    public void setBodyGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setBodyView(View bodyView) {
        mBodyView = bodyView;
    }

    public void setCloseAnimation(Animation closeAnimation) {
        this.closeAnimation = closeAnimation;
    }

    public void setStartAnimation(Animation startAnimation) {
        this.startAnimation = startAnimation;
    }
}
