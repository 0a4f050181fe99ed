/*
 * Lets one descendant video view take over the whole area without re-parenting it.
 * preEnterFullscreen records the video view and its ancestors up to this layout. While fullscreen,
 * custom measure and layout give those views the full size and squash every other view to zero.
 * Leaving fullscreen through back or detach also forces portrait orientation. Each constructor
 * copies the decor view's system UI flags into a static field on PluginRely.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public class VideoRelativeLayout extends RelativeLayout implements IVideoViewGroup {
    /**
     * Set by preEnterFullscreen, cleared by preExitFullscreen or restoreOrientation; it switches
     * measure and layout between the normal and takeover paths.
     */
    public boolean fullscreen;//是否全屏

    /**
     * Holds the video view and each ancestor up to and including this layout, rebuilt on every
     * preEnterFullscreen.
     */
    public List<View> fullscreenViews;
    public View curVideoView;//当前播放的视频视图
    /**
     * The specs from the last fullscreen onMeasure, reused by layout so children get the same size
     * they were measured with.
     */
    public int widthMeasureSpec;//宽
    public int heightMeasureSpec;//高

    public VideoRelativeLayout(Context context) {
        super(context);
        saveSystemUiVisibility(context);//保存ui显示模式
    }

    public VideoRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        saveSystemUiVisibility(context);//保存UI显示模式
    }

    public VideoRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        saveSystemUiVisibility(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        saveSystemUiVisibility(context);
    }

    /**
     * 保存UI显示模式
     *
     * @param context
     */
    private void saveSystemUiVisibility(Context context) {
        if (context instanceof Activity) {
            // The static field is overwritten on each construction, so the most recently created
            // instance's value wins.
            PluginRely.sOriginSystemUiVisibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();//保存UI显示模式
        } else if (PluginRely.getCurrActivity() != null) {
            PluginRely.sOriginSystemUiVisibility = PluginRely.getCurrActivity().getWindow().getDecorView().getSystemUiVisibility();//保存UI显示模式
        }
    }

    /**
     * 获取此控件中正在播放的视频view
     *
     * @return
     */
    @Override
    public View getCurVideoView() {
        return curVideoView;
    }

    @Override
    public void setCurVideoView(View v) {
        curVideoView = v;
    }


    public boolean onBackPress() {
        // Returns true, consuming the back press, whenever fullscreen is set, even if no current
        // activity allowed the flag to be cleared.
        if (fullscreen) {
            restoreOrientation();//恢复手机方向
            return true;
        } else {
            return false;
        }
    }

    /**
     * 退出全屏并设置手机方向为竖屏
     */
    private void restoreOrientation() {
        // Without a current activity nothing changes, and fullscreen stays set.
        if (null != APP.getCurrActivity()) {
            fullscreen = false;
            APP.getCurrActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window always requests portrait, whether or not this view was fullscreen.
        restoreOrientation();//回复手机方向
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        if (fullscreen) {
            widthMeasureSpec = wSpec;
            heightMeasureSpec = hSpec;
            measureFullscreenChildren(this);
            setMeasuredDimension(
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (fullscreen && fullscreenViews != null) {
            layoutFullscreenChildren(this);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    private void measureFullscreenChildren(ViewGroup vg) {
        if (null == vg) {
            return;
        }
        // Non-video views are measured to 0 by 0 so they take no space while the video fills the
        // area.
        int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            // The video view is checked first; it is also in fullscreenViews and is not
            // necessarily a ViewGroup, so it must not reach the cast in the recursion.
            if (isCurVideoView(child)) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                if (fullscreenViews != null && fullscreenViews.contains(child)) {
                    // Ancestors are descended into, not measured themselves; layout gives them the
                    // full size directly.
                    measureFullscreenChildren((ViewGroup) child);
                } else {
                    child.measure(zeroSpec, zeroSpec);
                }
            }
        }
    }

    private void layoutFullscreenChildren(ViewGroup vg) {
        if (null == vg) {
            return;
        }

        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (fullscreenViews != null && fullscreenViews.contains(child)) {
                // Every recorded view, the video view included, is placed at the full fullscreen
                // size from the origin.
                child.layout(0, 0,
                        MeasureSpec.getSize(widthMeasureSpec),
                        MeasureSpec.getSize(heightMeasureSpec));
            } else {
                child.layout(0, 0, 0, 0);
            }
            // Recurses into every container except the video view, so the video's own children
            // keep the layout it gives them.
            if (child instanceof ViewGroup && !isCurVideoView(child)) {
                layoutFullscreenChildren((ViewGroup) child);
            }
        }
    }

    private boolean isCurVideoView(View v) {
        return v == curVideoView;
    }

    @Override
    public void preEnterFullscreen() {
        // With no video view to show, fullscreen is not entered and orientation goes back to
        // portrait instead.
        if (curVideoView == null) {
            restoreOrientation();//恢复手机方向
            return;
        }

        fullscreen = true;
        if (fullscreenViews == null) {
            fullscreenViews = new ArrayList<>();
        }
        //备份所有相关的view和永远记住视频view
        fullscreenViews.clear();
        fullscreenViews.add(curVideoView);
        ViewParent vp = curVideoView.getParent();
        // The instanceof check stops the walk at the view hierarchy root, whose parent is not a
        // View.
        while (vp != null && vp instanceof View) {
            View v = (View) vp;
            fullscreenViews.add(v);
            if (v instanceof RecyclerView) {
                int pos = ((RecyclerView) v).getChildLayoutPosition(curVideoView);
                // Only positive positions scroll, so position 0 and NO_POSITION (-1) leave the
                // RecyclerView where it is.
                if (pos > 0) {
                    ((RecyclerView) v).scrollToPosition(pos);
                }
            } else if (v == this) {
                // This layout is added before the walk ends here, so measure and layout treat it
                // as part of the chain.
                return;
            }
            vp = v.getParent();
        }
    }

    @Override
    public void preExitFullscreen() {
        fullscreen = false;
    }

    public void onPause() {
        if (null != curVideoView) {
            // Replaces any existing tag on the video view with the marker string.
            curVideoView.setTag("onPause");//运行暂停标签
        }
    }
}
