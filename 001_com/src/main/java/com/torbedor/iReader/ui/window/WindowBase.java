/*
 * Abstract window with a title bar at the top and a button bar at the bottom. init inflates
 * window_base into this view and looks up both bars, so every bar method depends on init having
 * run first. Subclasses put content into the bars with addTitleBar and addButtom, each of which
 * makes its bar visible. The enter and close animations play on the bottom bar only, and the
 * animing flag blocks a second start while one is running. contains counts the area between the
 * two bars as outside the window.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 窗口基类，阅读界面窗口带头和尾。<br>
 * 头部窗口用addTitleBar填充内容<br>
 * 尾部窗口用addButtom填充内容<br>
 */
public abstract class WindowBase extends AbsWindow {
    /**
     * Both bars are null until init finds them in the inflated layout.
     */
    public LinearLayout mTitleBarLayout;
    public LinearLayout mButtomLayout;
    /**
     * Zero means setButtomBackground was never called, and only then do the addBottomBackground
     * methods apply the default color.
     */
    public int mButtomBackground;
    /**
     * Set when an enter or close animation starts. Only the enter animation's own listener clears
     * it here; close hands its animation to the inherited mAnimationListener.
     */
    public boolean animing = false;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the two-argument addTitleBar reads this. Subclasses return false to skip the shadow
     * strip.
     */
    public boolean isNeedShadow() {
        return true;
    }

    public void addButtom(View v) {
        // An index of -1 makes ViewGroup.addView append, so repeated calls stack views in call
        // order.
        addButtom(v, -1);
    }

    public void addButtom(View v, int index, RelativeLayout.LayoutParams layoutParams) {
        mButtomLayout.setVisibility(View.VISIBLE);
        mButtomLayout.addView(v, index, layoutParams);
    }

    public void addButtom(View v, int index) {
        mButtomLayout.setVisibility(View.VISIBLE);
        mButtomLayout.addView(v, index);
    }

    /**
     * Unlike addButtom, the title bar's old children are removed first, so it always holds just
     * the newest view.
     */
    public void addTitleBar(View v) {
        mTitleBarLayout.setVisibility(View.VISIBLE);
        mTitleBarLayout.removeAllViews();
        mTitleBarLayout.addView(v);
    }

    public void addTitleBar(View v, LinearLayout.LayoutParams layoutParams) {
        mTitleBarLayout.setVisibility(View.VISIBLE);
        mTitleBarLayout.removeAllViews();
        mTitleBarLayout.addView(v, layoutParams);
        // The strip added under the title view is dp_6 tall. Its gradient fades from translucent
        // black at the top to transparent.
        if (isNeedShadow()) {
            // MenuTitle增加阴影
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x19000000, 0x00000000});
            View view = new View(getContext());
            view.setBackgroundDrawable(g);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APP.getResources()
                    .getDimensionPixelSize(R.dimen.dp_6));
            mTitleBarLayout.addView(view, p);
        }
    }

    /**
     * build calls this after super.build, so a background set earlier through setButtomBackground
     * is kept.
     */
    public void addBottomBackground() {
        if (mButtomBackground == 0) {
            mButtomLayout.setBackgroundColor(APP.getResources()
                    .getColor(R.color.read_menu_bg));
        }
    }

    /**
     * Same rule as the no-argument version, but it colors the given view instead of the bottom
     * bar.
     */
    public void addBottomBackground(View v) {
        if (mButtomBackground == 0) {
            v.setBackgroundColor(APP.getResources()
                    .getColor(R.color.read_menu_bg));
        }
    }

    @Override
    public View getBottomView() {
        return mButtomLayout;
    }

    public View getTopView() {
        return mTitleBarLayout;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // The inflated layout is attached to this view, and that is what lets the two findViewById
        // calls below find the bars.
        mInflater.inflate(R.layout.window_base, this, true);
        mTitleBarLayout = (LinearLayout) this.findViewById(R.id.window_title_bar);
        mButtomLayout = (LinearLayout) this.findViewById(R.id.window_buttom_bar);
    }

    @Override
    public void onCloseAnimation() {
        // A close request made while any animation is running is dropped rather than queued.
        if (animing) return;
        animing = true;

        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.options_panel_exit);
        // Goes through the overridable onCloseButtomAnimation so subclasses can change or extend
        // what animates. The title bar only animates if a subclass calls onCloseTitleAnimation
        // itself.
        onCloseButtomAnimation(animation);
    }

    public void onCloseButtomAnimation(Animation animation) {
        animation.setAnimationListener(mAnimationListener);
        mButtomLayout.startAnimation(animation);
    }

    public void onCloseTitleAnimation(Animation animation) {
        mTitleBarLayout.startAnimation(animation);
    }

    @Override
    public void onEnterAnimation() {
        if (animing) return;
        animing = true;
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.options_panel_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // Clearing the flag here lets the next enter or close request start.
                animing = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        onStartButtomAnimation(animation);
    }

    public void onStartButtomAnimation(Animation animation) {
        mButtomLayout.startAnimation(animation);
    }

    public void onStartTitleAnimation(Animation animation) {
        mTitleBarLayout.startAnimation(animation);
    }

    public void setBarPadding(int dp) {
        mTitleBarLayout.setPadding(0, dp, 0, 0);
    }

    /**
     * 设置尾部背景。<br>
     * 
     * @param id 背景资源ID;
     */
    public void setButtomBackground(int id) {
        // Recording the id stops addBottomBackground from replacing it with the default color.
        mButtomBackground = id;
        mButtomLayout.setBackgroundResource(id);
    }

    public void setTitleBarBackground(int id) {
        mTitleBarLayout.setBackgroundResource(id);
    }

    @Override
    public void build(int index) {
        // Drawing is enabled before super.build, so this container runs its own draw pass instead
        // of skipping it.
        setWillNotDraw(false);
        super.build(index);
        addBottomBackground();
    }

    @Override
    public boolean contains(float x, float y) {
        // Without a visible title bar the upper limit is 0, so only the bottom bar area counts as
        // inside.
        int top = 0;
        if (mTitleBarLayout.getVisibility() == View.VISIBLE) {
            top = mTitleBarLayout.getMeasuredHeight();
        }

        // Example: title bar 120 px tall, bottom bar top 1500, padding 20. Any y strictly between
        // 120 and 1520 returns false; y of exactly 120 returns true.
        int buttom = mButtomLayout.getTop() + mButtomLayout.getPaddingTop();
        // 落在头部或尾部区域时才算在窗口内
        if (y > top && y < buttom) {
            return false;
        } else {
            return true;
        }
    }
}
