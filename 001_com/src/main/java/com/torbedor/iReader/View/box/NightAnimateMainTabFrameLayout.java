/*
 * Hosts a main screen made of three kinds of children: content children stacked above a bottom tab
 * bar, tabs that share the width between two side paddings, and later children placed by
 * FrameLayout gravity. Measure and layout sort each child by its index relative to the first tab,
 * so the tabs added through addTabView must form one run of children. This view also draws a
 * theme-dependent bar background, a divider above the bar and a status bar strip. The flags set by
 * refreshTabView and clearTabViews make the next measure and layout pass redo the tabs; otherwise
 * tabs keep their last size and position. While animating is true, child invalidations stop at
 * this view.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import hg.NoteUtils;

import java.util.ArrayList;

import statusbar.StatusBarHelper;

public class NightAnimateMainTabFrameLayout extends FrameLayout implements OnThemeChangedListener, NoteUtils {

    /**
     * Tabs in the order they were added; created lazily, so it stays null until the first
     * addTabView and readers treat null as no tabs.
     */
    public ArrayList<View> tabViews;
    public Drawable bottomBarDrawable;

    public int sidePadding; // 侧边距
    public int tabBarHeight; // 底部bar的高度
    public int statusBarHeight; // 状态栏的高度

    public Drawable dividerDrawable; // 分割线
    public int dividerHeight; // 分割线的高度

    public Paint paint;

    /**
     * Set by refreshTabView and cleared only at the end of onLayout, so it survives the measure
     * pass that runs before layout; it makes both passes redo every tab and makes getVisibleNum
     * recount.
     */
    public boolean forceLayout = false;
    /**
     * Set by clearTabViews; mNeedMeasure is cleared at the end of onMeasure and mNeedLayout at the
     * end of onLayout, so each forces the tab branch of its pass once.
     */
    public boolean mNeedMeasure;
    public boolean mNeedLayout;
    /**
     * True between onAnimating(true) and onAnimating(false); while set, invalidateChildInParent
     * stops child invalidations here.
     */
    public boolean animating = false;

    /**
     * Cached count of tabs that are not GONE, recomputed by getVisibleNum only when it is 0 or
     * forceLayout is set; a visibility change without refreshTabView leaves the old count.
     */
    public int visibleCount;

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
        init();
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The drawables loaded here get their bounds only in onLayout or onThemeChanged, so they draw
     * nothing before the first layout.
     */
    private void init() {
        tabBarHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
        bottomBarDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bottombar_bg);

        dividerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.shape_common_divider);
        dividerHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.common_divider_height);

        sidePadding = PluginRely.getDimen(R.dimen.bookshelf_bottom_tab_padding_hor);
        paint = new Paint();

        // statusBarHeight stays 0 unless the context is an ActivityBase with a transparent status
        // bar, and a height of 0 makes the strip drawn in dispatchDraw empty.
        if (getContext() instanceof ActivityBase) {
            ActivityBase activityBase = (ActivityBase) getContext();
            statusBarHeight = activityBase.isTransparentStatusBarAble() ? Util.getStatusBarHeight() : 0;
        }
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void detachViewFromParent(View child) {
        super.detachViewFromParent(child);
    }

    /**
     * Adds the view both to the tab list and as a child, so tabs added back to back, with no other
     * addView in between, stay the contiguous run of children that measure and layout rely on.
     */
    public void addTabView(View v) {
        if (tabViews == null) {
            tabViews = new ArrayList<>();
        }
        tabViews.add(v);
        addView(v);
    }

    /**
     * Returns null when there are no tabs or the index is past the end; a negative index is not
     * checked.
     */
    public View getTabView(int index) {
        if (tabViews == null || index >= tabViews.size()) {
            return null;
        }
        return tabViews.get(index);
    }

    public int getTabCount() {
        if (tabViews == null) {
            return 0;
        }
        return tabViews.size();
    }

    public ArrayList<View> getTabView() {
        return tabViews;
    }

    /**
     * Gives the position among tabs that are not GONE by subtracting the GONE tabs before v.
     * Example: for tabs A, B (GONE), C, C gets 2 - 1 = 1. A view not in the list yields 0.
     */
    public int indexOfVisibleView(View v) {
        int skipCount = 0;
        for (int i = 0; i < tabViews.size(); ++i) {
            if (tabViews.get(i) == v) {
                return i - skipCount;
            } else if (tabViews.get(i).getVisibility() == GONE) {
                ++skipCount;
            }
        }

        return 0;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bar fills the bottom tabBarHeight pixels and the divider sits directly above it;
        // with tabBarHeight 0 the bar is empty and the divider rests on the bottom edge.
        bottomBarDrawable.setBounds(0, getMeasuredHeight() - tabBarHeight, getMeasuredWidth(), getMeasuredHeight());
        dividerDrawable.setBounds(0, getMeasuredHeight() - tabBarHeight - dividerHeight, getMeasuredWidth(), getMeasuredHeight() - tabBarHeight);

        int childCount = getChildCount();
        int tabCount = tabViews == null ? 0 : tabViews.size();
        // With no tabs, getTabView(0) is null and indexOfChild gives -1, so every child falls to
        // the gravity branch.
        int tabIndex = indexOfChild(getTabView(0));

        final int parentLeft = getPaddingLeft();
        final int parentRight = r - l - getPaddingRight();
        final int parentTop = getPaddingTop();
        final int parentBottom = b - t - getPaddingBottom();

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children before the first tab are content: they are pinned top-left at their
            // measured size, which onMeasure set to the full width and the height minus the bar.
            if (i < tabIndex) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            } else if (i >= tabIndex && i < tabIndex + tabCount) {
                // Without a change, a forced pass or a layout request of the tab, tabs keep their
                // previous position. Example: width 1080, sidePadding 30 and 4 visible tabs give
                // 255 each, so the third visible tab (index 2) spans 540 to 795.
                if (changed || forceLayout || mNeedLayout || child.isLayoutRequested()) {
                    int index = indexOfVisibleView(child);
                    child.layout(sidePadding + child.getMeasuredWidth() * index, getMeasuredHeight() - child.getMeasuredHeight(),
                            sidePadding + child.getMeasuredWidth() * (1 + index), getMeasuredHeight());
                }
            } else {
                // Children after the tab run are placed like plain FrameLayout children, by
                // gravity and margins within the padding.
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                int childLeft;
                int childTop;

                int gravity = lp.gravity;
                // -1 is FrameLayout.LayoutParams' unset gravity, treated here as top-start.
                if (gravity == -1) {
                    gravity = Gravity.TOP | Gravity.START;
                }

                final int layoutDirection = Build.VERSION.SDK_INT >= 17 ? getLayoutDirection() : 0;
                // Below API 17 there is no layout direction, so horizontal gravity falls back to
                // left.
                final int absoluteGravity = Build.VERSION.SDK_INT >= 17 ? Gravity.getAbsoluteGravity(gravity, layoutDirection) : Gravity.LEFT;
                final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // Example: with padding 0, a width of 1080 and a child 200 wide, left is
                        // (1080 - 200) / 2 = 440.
                        childLeft = parentLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - width - lp.rightMargin;
                        break;
                    case Gravity.START:
                    case Gravity.LEFT:
                    default:
                        childLeft = parentLeft + lp.leftMargin;
                        break;
                }
                switch (verticalGravity) {
                    case Gravity.TOP:
                        childTop = parentTop + lp.topMargin;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        childTop = parentTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - height - lp.bottomMargin;
                        break;
                    default:
                        childTop = parentTop + lp.topMargin;
                }
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }
        }

        // Cleared only after the tab branch has used them, so the onMeasure that ran before also
        // saw forceLayout.
        forceLayout = false;
        mNeedLayout = false;
    }

    /**
     * Takes the spec sizes as its own size whatever their modes. Content children are measured to
     * fill the area above the bar, tabs to an equal share of the padded width, and later children
     * like ordinary children.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // 可见的tab平分宽度
        int visibleCount = tabViews == null ? 0 : getVisibleNum();

        int tabIndex = indexOfChild(getTabView(0));

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i < tabIndex) {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - tabBarHeight, MeasureSpec.EXACTLY));
            } else if (i >= tabIndex && i < tabIndex + (tabViews == null ? 0 : tabViews.size())) {
                // Tabs are re-measured only when the width differs from the last pass, a refresh
                // is pending or the tab requested layout; otherwise they keep their old size.
                // Example: (1080 - 2 * 30) / 4 = 255.
                if (getMeasuredWidth() != w || forceLayout || mNeedMeasure || child.isLayoutRequested()) {
                    child.measure(MeasureSpec.makeMeasureSpec((w - sidePadding * 2) / visibleCount, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tabBarHeight, MeasureSpec.EXACTLY));
                }
            } else {
                // ViewGroup.measureChild accounts for this view's padding but not the child's
                // margins.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }

        mNeedMeasure = false;
        setMeasuredDimension(w, h);
    }

    /**
     * Counts tabs that are not GONE, reusing the cache unless it is 0 or forceLayout is set.
     * Example: 4 tabs with one GONE give 3, and 3 is returned again until refreshTabView even if
     * another tab is hidden.
     */
    public int getVisibleNum() {
        if (forceLayout || visibleCount == 0) {
            visibleCount = 0;
            if (tabViews != null && !tabViews.isEmpty()) {
                for (View child : tabViews) {
                    if (child.getVisibility() == GONE) {
                        continue;
                    }
                    ++visibleCount;
                }
            }
        }

        return visibleCount;
    }

    /**
     * Claims touches in the side padding strips of the bottom bar, so children under those gaps
     * never get them. Example: with height 1920, bar 150, sidePadding 30 and width 1080, a touch
     * at (10, 1850) or (1060, 1850) is intercepted and one at (500, 1850) is passed on.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // 拦截底部栏两侧边距区域内的触摸
        boolean isTouchTab = y > getHeight() - tabBarHeight && (x < sidePadding || x > getWidth() - sidePadding);
        return isTouchTab || super.onInterceptTouchEvent(ev);
    }

    /**
     * Drawing the divider right after the last tab puts it over the tabs but under children added
     * after them.
     */
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean success = super.drawChild(canvas, child, drawingTime);

        if (dividerDrawable != null && tabViews != null && !tabViews.isEmpty() && child == tabViews.get(tabViews.size() - 1)) {
            dividerDrawable.draw(canvas);
        }

        return success;
    }

    /**
     * Paints the bar background under all children, then the status bar strip over them in the
     * color set by onThemeChanged; before the first theme change the Paint keeps its default
     * color.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        if (bottomBarDrawable != null) {
            bottomBarDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);

        // 绘制顶部状态栏
        canvas.drawRect(0, 0, getRight(), statusBarHeight, paint);

        // The listener fires after one full draw and is then dropped, so it must be set again for
        // each notification.
        if (completeDrawListener != null) {
            completeDrawListener.onCompleteDraw();
            completeDrawListener = null;
        }
    }

    /**
     * Turning animation off posts invalidates for the first child and for this view, to redraw
     * what was held back while invalidations were blocked.
     */
    @Override
    public void onAnimating(boolean animating) {
        this.animating = animating;

        if (!animating) {
            if (getChildCount() > 0) {
                ViewCompat.postInvalidateOnAnimation(getChildAt(0));
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Returning null stops the dirty region from travelling further up the hierarchy while
     * animating.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        return animating ? null : super.invalidateChildInParent(location, dirty);
    }

    /**
     * Toggles the bar between hidden (height 0) and the theme height, then forces a full tab pass;
     * content children grow or shrink by the bar height.
     */
    public void changeTabViewVisible() {
        tabBarHeight = tabBarHeight == 0 ? ThemeManager.getInstance().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height) : 0;
        refreshTabView();
    }

    /**
     * forceLayout makes the next measure and layout redo every tab and recount visible tabs even
     * when the size has not changed.
     */
    public void refreshTabView() {
        forceLayout = true;
        requestLayout();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Empties only the tab list: views already added stay children, and with no first tab every
     * child then takes the gravity branch until tabs are added again.
     */
    public void clearTabViews() {
        if (tabViews != null) {
            tabViews.clear();
        }
        mNeedMeasure = true;
        mNeedLayout = true;
    }

    /**
     * New drawables from the theme have zero bounds, so they get the same bounds as in onLayout
     * here; otherwise they would draw nothing until the next layout.
     */
    @Override
    public void onThemeChanged(boolean likeNight) {
        bottomBarDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bottombar_bg);

        dividerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.shape_common_divider);
        dividerHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.common_divider_height);

        bottomBarDrawable.setBounds(0, getMeasuredHeight() - tabBarHeight, getMeasuredWidth(), getMeasuredHeight());
        dividerDrawable.setBounds(0, getMeasuredHeight() - tabBarHeight - dividerHeight, getMeasuredWidth(), getMeasuredHeight() - tabBarHeight);

        // Also gives the status bar strip drawn in dispatchDraw its color.
        paint.setColor(StatusBarHelper.getStatusBarColor());
        invalidate();
    }

    public interface OnCompleteDrawListener {
        void onCompleteDraw();
    }

    public OnCompleteDrawListener completeDrawListener;

    public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
        completeDrawListener = listener;
    }

}
