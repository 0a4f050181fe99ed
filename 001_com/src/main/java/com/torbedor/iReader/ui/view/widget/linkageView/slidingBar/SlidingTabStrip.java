/*
 * Draws a horizontally scrollable tab bar on a single View. It keeps a list of Tab records, each
 * holding a title, paddings and a left edge, and lays them out either across equal slots of the
 * display width or packed side by side with fixed padding. Tabs come from a ViewPager adapter
 * through setViewPager, or from a plain title array through setTabs. Touch drags, OverScroller
 * flings and ViewPager page scrolls all produce a pixel shift in scrollDelta. refreshLayout clamps
 * that shift, applies it to every tab, recomputes the indicator bar and redraws. Taps are reported
 * to a DelegateTabClickListener, either as a tab index or as a double tap on empty space.
 */
package com.torbedor.iReader.ui.view.widget.linkageView.slidingBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

import java.util.ArrayList;

/**
 * Tab positions are kept in view coordinates and change as the strip scrolls; they are not
 * recomputed from the layout bounds.
 */
public class SlidingTabStrip extends View {
    public static final String TAG = SlidingTabStrip.class.getSimpleName();
    public static final int DEFAULT_SCROLL_OFFSET_DP = 24;
    public static final int DEFAULT_TAB_PADDING_DP = 20;
    public static final int DEFAULT_SMALL_SIZE_DP = 12;
    /**
     * The default bottom border height in dp.
     */
    public static final int DEFAULT_BOTTOM_BORDER_HEIGHT_DP = 1;
    /**
     * Alpha byte in the form withAlpha takes.
     */
    public static final byte DEFAULT_ALPHA = 0x26;
    /**
     * Static, yet each constructor overwrites it from a color resource; it is the fallback for
     * indicatorColor.
     */
    public static int DEFAULT_SELECTED_COLOR;

    public static final int INTERPOLATOR_LINEAR = 1;
    public static final int INTERPOLATOR_ACCELERATE = 2;
    /**
     * The default text size in dp.
     */
    public static final int DEFAULT_TEXT_SIZE_DP = 14;
    /**
     * Loops run to this count rather than to tabs.size(), so it must match the list built by
     * populateTabs or setTabs.
     */
    public int tabCount;
    public final Paint bottomBorderPaint;
    public final Paint dividerPaint;
    public int bottomBorderColor;
    public float dividerFactor;
    /**
     * Progress from 0 to 1 between the selected tab and its target; the indicator edges are
     * blended by this fraction.
     */
    public float tabOffset;
    public int bottomBorderHeight;
    public int indicatorColor;
    public int indicatorHeight;
    public int scrollOffset;
    public int selectedColor;
    public int tabBackground;
    public int tabPaddingLeftRight;
    public int defaultColor;
    public int currentTab = 0;
    public int dividerColor;
    /**
     * Shared by all tabs as a cache for Tab.getHeight; 0 means it has not been measured yet.
     */
    public int textHeight = 0;
    public ViewPager viewPager;
    public final Paint textPaint;
    public Paint.FontMetricsInt fontMetrics;
    public int tabTextSize;
    public static final float DEFAULT_DIVIDER_FACTOR = 0.5f;
    public boolean expandEnabled;
    public ArrayList<Tab> tabs;
    /**
     * Rebuilt by offsetTabs and updateSelectedStates, and always holds every tab; onDraw iterates
     * this list.
     */
    public ArrayList<Tab> visibleTabs;
    public DelegateTabClickListener tabClickListener;
    public int tabInterpolatorType = INTERPOLATOR_LINEAR;
    public boolean defaultTextNotBold;
    public RectF indicatorRect = new RectF();
    /**
     * Gap between the tab text and the indicator used by computeIndicatorBounds; it is computed
     * once from the app context when the class loads.
     */
    public static final int INDICATOR_OFFSET_PX = Util.dipToPixel(PluginRely.getAppContext(), 4);
    public TabIndicationInterpolator tabIndicationInterpolator;
    public Tab selectedTab;
    public final Paint selectPaint;
    public float indicatorRadius;
    public Point touchDownPoint = new Point();
    /**
     * Double-tap detection state: the number of presses so far and the press times, which must
     * fall within doubleTapTimeout milliseconds.
     */
    public int tapCount = 0;
    public long firstTapTime = 0;
    public long secondTapTime = 0;
    public final int doubleTapTimeout = 500;
    /**
     * Set on the second quick press and consumed on the next UP, and only when that UP lands
     * outside every tab.
     */
    public boolean emptyDoubleTapPending = false;
    public boolean isDragging;
    /**
     * The drag axis is decided on the first drag move and kept until the gesture ends.
     */
    public boolean directionDecided;
    public boolean horizontalDrag;
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Pixel shift added to every tab's left edge by offsetTabs; positive moves the tabs right.
     * Every consumer clamps it first.
     */
    public int scrollDelta;
    public int maxFlingVelocity;
    public int minFlingVelocity;
    public OverScroller scroller;
    public VelocityTracker velocityTracker;
    /**
     * Last OverScroller x, so computeScroll can turn the absolute fling position into a per-frame
     * shift.
     */
    public int lastScrollX;
    /**
     * The scroller always runs toward positive x; this flag records whether that maps to moving
     * the tabs right (true) or left.
     */
    public boolean flingForward;
    public int touchSlop;
    /**
     * Y of the text baseline, computed in onLayout and used by onDraw.
     */
    public int textBaseline;
    public ViewPager.OnPageChangeListener mDelegatePageListener;
    /**
     * Cleared by the first onLayout after it has placed the indicator.
     */
    public boolean needsInitialLayout; // 需要重新设置位置


    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        DEFAULT_SELECTED_COLOR = ContextCompat.getColor(getContext(), R.color.sliding_tab_strip_selected_color);
        final float density = getResources().getDisplayMetrics().density;
        // Attributes are read by positional index, and the TypedArray is recycled after the last
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.G0);
        expandEnabled = a.getBoolean(10, true);
        tabBackground = a.getResourceId(11, R.drawable.background_tab);
        scrollOffset = a.getDimensionPixelOffset(8, (int) (DEFAULT_SCROLL_OFFSET_DP * density));
        tabPaddingLeftRight = a.getDimensionPixelOffset(12, (int) (DEFAULT_TAB_PADDING_DP * density));
        dividerFactor = a.getFloat(4, DEFAULT_DIVIDER_FACTOR);
        // Kept as a float so it can also serve as the divider stroke width below.
        float borderHeight = DEFAULT_BOTTOM_BORDER_HEIGHT_DP * density;
        bottomBorderHeight = a.getDimensionPixelOffset(1, (int) borderHeight);
        indicatorHeight = a.getDimensionPixelOffset(6, (int) (density * 2.0F));
        // -1 means no text size was given, and the paint then falls back to DEFAULT_TEXT_SIZE_DP.
        tabTextSize = a.getDimensionPixelOffset(19, -1);
        int defaultBorderColor = ContextCompat.getColor(getContext(), R.color.common_divider);
        dividerColor = a.getColor(3, defaultBorderColor);
        bottomBorderColor = a.getColor(0, defaultBorderColor);
        indicatorColor = a.getColor(5, DEFAULT_SELECTED_COLOR);
        selectedColor = a.getColor(9, indicatorColor);
        defaultColor = a.getColor(2, 0xff6e6e6e);
        tabInterpolatorType = a.getInt(7, tabInterpolatorType);
        a.recycle();
        tabIndicationInterpolator = TabIndicationInterpolator.of(tabInterpolatorType);
        // Both the radius and the padding on the next line are picked by whether the display width
        // exceeds 480 px; the padding replaces the value read from the attributes.
        indicatorRadius = getResources().getDimension(PluginRely.getDisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);
        tabPaddingLeftRight = getResources().getDimensionPixelSize(PluginRely.getDisplayWidth() > 480 ? R.dimen.dp_16 : R.dimen.dp_12);

        // bottom border paint
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // divider paint
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(borderHeight);

        // select tab indicator paint
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(indicatorColor);
        selectPaint.setTextAlign(Paint.Align.CENTER);

        // text paint
        textPaint = new TextPaint();
        if (tabTextSize == -1) {
            textPaint.setTextSize(Util.dipToPixel(DEFAULT_TEXT_SIZE_DP));
        } else {
            textPaint.setTextSize(tabTextSize);
        }
        textPaint.setColor(defaultColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        // Read after the text size is set, because the metrics depend on it; onLayout uses them to
        // center the text.
        fontMetrics = textPaint.getFontMetricsInt();
        textPaint.setTextAlign(Paint.Align.CENTER);
        scroller = new OverScroller(context);
        // One tracker serves every gesture; onTouchEvent clears it when a gesture ends.
        velocityTracker = VelocityTracker.obtain();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

        // need layout
        needsInitialLayout = true;
    }

    @Override
    public void computeScroll() {
        OverScroller scroller = this.scroller;
        if (scroller.computeScrollOffset()) {
            int currScroller = scroller.getCurrX();
            // fling to the right: tabs move right
            if (flingForward) {
                scrollDelta = currScroller - lastScrollX;
            } else {
                // fling to the left: tabs move left
                scrollDelta = lastScrollX - currScroller;
            }
            lastScrollX = currScroller;
            refreshLayout();
        }
    }

    /**
     * 设定tabs均匀分布，需要计算每个tab的位置
     * 如果不均匀分布，则每个tab紧邻，左右各留paddingLeftRight的距离
     */
    private void populateTabs() {
        // With no adapter nothing changes, and tabs can stay null.
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) return;

        tabCount = pagerAdapter.getCount();
        tabs = new ArrayList<>();
        visibleTabs = new ArrayList<>();

        if (tabCount > 0) {
            // Slot width comes from the display width, not the view width; for example, 1080 px
            // and 3 tabs give slots of 360.
            int averageEvenWidth = (getResources().getDisplayMetrics()).widthPixels / tabCount;
            int paddingLeftRight;
            String content;
            CharSequence pageTitle;
            for (int i = 0; i < tabCount; i++) {
                pageTitle = pagerAdapter.getPageTitle(i);
                content = !TextUtils.isEmpty(pageTitle) ? pageTitle.toString() : "";
                if (expandEnabled) {
                    // 均匀分布,赋值paddingLeftRight
                    paddingLeftRight = (averageEvenWidth - (int) textPaint.measureText(content)) / 2;
                    tabs.add(new Tab(content, paddingLeftRight, 0, paddingLeftRight, 0));
                    tabs.get(i).setLeft(i * averageEvenWidth);
                } else {
                    paddingLeftRight = tabPaddingLeftRight;
                    tabs.add(new Tab(content, paddingLeftRight, 0, paddingLeftRight, 0));
                    if (i == 0) {
                        tabs.get(i).setLeft(0);
                    } else {
                        // Packed mode puts each tab right after the previous tab's computed right
                        // edge.
                        tabs.get(i).setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
                    }
                }
            }
            // currentTab must already be a valid index; setViewPager sets it from the pager before
            // calling this.
            selectedTab = tabs.get(currentTab);
        } else {
            tabs.clear();
            visibleTabs.clear();
            invalidate();
        }
    }

    private void refreshLayout() {
        // The shift is applied first so the indicator is computed from the new tab positions.
        offsetTabs();
        computeIndicatorRect();
        invalidate();
    }

    /**
     * Returns true only when the tabs overflow the view and the requested direction still has
     * hidden tabs on that side. With the first tab at -50 and the last at right 900 in a 1080-wide
     * view, a positive distance is allowed and a negative one is refused.
     */
    private boolean canScrollFurther(float distance) {
        if (tabs == null || tabs.isEmpty() || tabCount == 0) {
            return false;
        }
        if (tabs.get(0).getLeft() < 0 || tabs.get(tabCount - 1).getRight() > getWidth()) {
            if (distance > 0) {
                if (tabs.get(0).getLeft() >= 0) {
                    return false;
                }
            } else if (distance < 0) {
                if (tabs.get(tabCount - 1).getRight() <= getWidth()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The second argument is used as the index of the tab the indicator moves to, and the first as
     * the tab it starts from.
     */
    private void moveIndicator(int currentTab, int currentTabOffsetPixels) {
        computeIndicatorBounds(currentTab, currentTabOffsetPixels);
        invalidate();
    }

    /**
     * Both branches fling the scroller from 0 with a positive speed capped at maxFlingVelocity;
     * the direction is kept in flingForward for computeScroll.
     */
    private void fling(int velocityX) {
        scrollDelta = 0;
        lastScrollX = 0;
        OverScroller scroller = this.scroller;
        if (velocityX < 0) {
            flingForward = false;
            int maxScrollDistance = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
            // Converts to a positive speed: -5000 becomes 5000, and anything beyond
            // -maxFlingVelocity becomes maxFlingVelocity.
            int absX = velocityX < -maxFlingVelocity ? maxFlingVelocity : -velocityX;
            scroller.fling(0, 0, absX, 0, 0, maxScrollDistance, 0, 0);
        } else {
            flingForward = true;
            int absX = velocityX > maxFlingVelocity ? maxFlingVelocity : velocityX;
            // A forward fling can travel at most the width hidden to the left of the first tab.
            int maxScrollDistance = -tabs.get(0).getLeft();
            scroller.fling(0, 0, absX, 0, 0, maxScrollDistance, 0, 0);
        }
        refreshLayout();
    }

    /**
     * Keeps the RGB channels of color and replaces its alpha.
     */
    public static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Linear scan with inclusive edges, so a point on a shared border goes to the lower index.
     * Returns -1 for points beyond every tab.
     */
    private int tabIndexAt(float x) {
        for (int i = 0; i < tabCount; i++) {
            if (x >= tabs.get(i).getLeft() && x <= tabs.get(i).getRight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only populateTabs reads this flag, so it takes effect at the next setViewPager.
     */
    public void enableExpand(boolean enabled) {
        this.expandEnabled = enabled;
    }

    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public float getDividerFactor() {
        return dividerFactor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getTabBackground() {
        return tabBackground;
    }

    public TabIndicationInterpolator getTabIndicationInterpolator() {
        return tabIndicationInterpolator;
    }

    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }

    public int getTabTextSize() {
        return tabTextSize;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }
        // draw tab titles
        Tab tab;
        String content;
        for (int i = 0; i < visibleTabs.size(); i++) {
            tab = visibleTabs.get(i);
            content = tab.content;
            if (tab.isSelected) {
                textPaint.setFakeBoldText(true);
                textPaint.setColor(indicatorColor);
            } else {
                if (defaultTextNotBold) {
                    textPaint.setFakeBoldText(false);
                } else {
                    textPaint.setFakeBoldText(true);
                }
                textPaint.setColor(defaultColor);
            }
            // 画文字,必须计算baseline. x=tab.getLeft()+tab.getWidth()/2
            canvas.drawText(content, tab.getLeft() + tab.getWidth() / 2, textBaseline, textPaint);
        }
        // draw bottom border
        canvas.drawRect(0, getMeasuredHeight() - bottomBorderHeight, canvas.getWidth(), getMeasuredHeight(), bottomBorderPaint);
        // 选定tab的指示条
        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, selectPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int paddingY = 0;
        // 画文字时的baseline
        if (selectedTab != null) {
            // Centers the font box vertically: baseline = (height - paddingBottom + paddingTop -
            // (bottom + top)) / 2. With height 100, top -40, bottom 10 and no padding this gives
            // 65. Without a selected tab the baseline stays 0.
            paddingY = (getHeight() - selectedTab.paddingBottom) + selectedTab.paddingTop - (fontMetrics.bottom + fontMetrics.top);
            paddingY = paddingY / 2;
        }
        textBaseline = paddingY;
        // compute the indicator position on the first layout
        if (needsInitialLayout) {
            needsInitialLayout = false;
            // 选定指示条的坐标
            computeIndicatorRect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);
        // 获取触摸点x,y坐标
        int curTouchX = (int) event.getX();
        int curTouchY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录单击次数. 如果连续单击两次，且坐标间距小于touchSlop，表示双击了
                tapCount++;
                if (1 == tapCount) {
                    firstTapTime = System.currentTimeMillis();
                } else if (2 == tapCount) {
                    secondTapTime = System.currentTimeMillis();
                    // The second press counts as a double tap only if it comes within
                    // doubleTapTimeout of the first and, compared with touchSlop, near the
                    // previous press point.
                    if (secondTapTime - firstTapTime <= doubleTapTimeout
                            && Util.calculateA2B(touchDownPoint, new Point(curTouchX, curTouchY)) < touchSlop) {
                        emptyDoubleTapPending = true;
                        tapCount = 0;
                        firstTapTime = 0;
                    } else {
                        // too slow or too far apart: count this press as the first tap
                        firstTapTime = secondTapTime;
                        tapCount = 1;
                        emptyDoubleTapPending = false;
                    }
                    secondTapTime = 0;
                }
                // 记录"按下"的坐标
                touchDownPoint.set(curTouchX, curTouchY);
                // 标记"没有滚动"
                isDragging = false;
                // 记录上次触摸坐标
                lastTouchX = curTouchX;
                lastTouchY = curTouchY;
                // A new press stops any running fling at once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the last handled move, not from the press point, so each
                // MOVE scrolls by the same amount the finger moved.
                int deltaX = curTouchX - lastTouchX;
                int deltaY = curTouchY - lastTouchY;

                // 标记已经进入滚动状态
                if (Util.calculateA2B(touchDownPoint, new Point(curTouchX, curTouchY)) >= touchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    if (!directionDecided) {
                        horizontalDrag = Math.abs(deltaX) > Math.abs(deltaY);
                        directionDecided = true;
                    }
                    // 在横向滚动情况下，禁止父类的ViewPager拦截该事件。
                    if (horizontalDrag) {
                        // Keeps an enclosing parent, such as a ViewPager, from taking over a
                        // horizontal drag of the strip.
                        getParent().requestDisallowInterceptTouchEvent(horizontalDrag);
                    }
                    // 进行左右滑动的手势判断，当足够的移动距离手势变为滑动时
                    scrollDelta = deltaX;
                    // 记录上次触摸坐标
                    lastTouchX = curTouchX;
                    lastTouchY = curTouchY;
                    // Scrolls only when canScrollFurther allows it; clampScrollDelta inside
                    // offsetTabs then stops the tabs at the edge.
                    if (canScrollFurther(deltaX)) {
                        refreshLayout();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give the velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int) velocityTracker.getXVelocity();
                // A fling needs a drag, a speed above the system minimum, and room to scroll in
                // the direction of the last move.
                if (isDragging && Math.abs(xVelocity) > minFlingVelocity && canScrollFurther(scrollDelta)) {
                    fling(xVelocity);
                } else if (!isDragging && tabClickListener != null) {
                    // 当手指抬起时，没有满足拖拽条件，则认为点击事件发生：即页面的某个位置被点击了。
                    // The finger is up,some conditions are not satisfied and the click event occurs.
                    // which means some position of the page is clicked.
                    if (tabIndexAt(lastTouchX) != -1) {
                        tabClickListener.onTabClick(tabIndexAt(lastTouchX));
                    } else if (emptyDoubleTapPending) {
                        tabClickListener.onEmptyDoubleClick();
                        //onDoubleTapEvent状态执行完后，清除双击的标志
                        emptyDoubleTapPending = false;
                    }
                }
                break;
            // Cancel and outside events skip the click handling but still reset the gesture state
            // below.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            default:
                // Other actions, such as extra pointers, leave the gesture state untouched.
                return true;
        }
        // Resets the per-gesture state, so a double tap flag never survives past one UP.
        velocityTracker.clear();
        isDragging = false;
        directionDecided = false;
        emptyDoubleTapPending = false;
        return true;
    }

    /**
     * index is only range-checked; the tab used is currentTab. The view shifts so that a point
     * between the midpoints of the current and next tab sits at the display's horizontal center.
     */
    public void scrollToTab(int index, int offset) {
        if (tabCount == 0 || index < 0 || index >= tabCount) {
            return;
        }
        if (currentTab < 0) {
            return;
        }
        // 获取屏幕中点横坐标
        int _screenHalfWidth = PluginRely.getDisplayWidth() / 2;
        Tab _curTab = tabs.get(currentTab);
        // 基本滑动
        scrollDelta = _curTab.getLeft() + offset;
        if (_curTab != null) {
            // 获取当前中点对应的横坐标
            int _curMidLeft = _curTab.getLeft() + _curTab.getWidth() / 2;
            // 根据offset值计算滑动距离
            if ((currentTab + 1) < tabCount) {
                Tab _nextTab = tabs.get(currentTab + 1);
                int _nextMidLeft = _nextTab.getLeft() + _nextTab.getWidth() / 2;
                // Interpolates between the midpoints. With midpoints at 200 and 400, widths 160
                // and 240 (a span of 200) and offset 100, this gives 300. Against a half width of
                // 540, the shift is +240, which offsetTabs then clamps.
                float _midLeft = (_nextMidLeft - _curMidLeft) * offset * 1.0f / (_curTab.getWidth() / 2 + _nextTab.getWidth() / 2) + _curMidLeft;
                scrollDelta = -(int) (_midLeft - _screenHalfWidth);
            }
            refreshLayout();
        }
    }


    /**
     * Unlike most setters here, this updates the paint and redraws at once.
     */
    public void setBottomBorderColor(int color) {
        this.bottomBorderColor = color;
        bottomBorderPaint.setColor(color);
        invalidate();
    }

    public void setBottomBorderHeight(int height) {
        bottomBorderHeight = height;
    }

    /**
     * 设置当前顶部标签选中状态
     */
    public void setCurrentTab(int nCurrentTab) {
        if (currentTab == nCurrentTab) {
            return;
        }
        final int previous = currentTab;
        this.currentTab = nCurrentTab;
        updateSelectedStates();
        selectedTab = tabs.get(nCurrentTab);
        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(0, 1);
        offsetAnimator.setDuration(250);
        offsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnim) {
                tabOffset = (float) valueAnim.getAnimatedValue();
                // Each frame recomputes the indicator from the fixed start and end indices, using
                // the animated fraction in tabOffset.
                moveIndicator(previous, nCurrentTab);
            }
        });
        offsetAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                tabOffset = 0;
            }
        });
        offsetAnimator.start();
    }

    /**
     * 设置文字颜色值
     */
    public void setDefaultColor(int color) {
        // Takes effect on the next draw, since onDraw sets the paint color for every tab.
        defaultColor = color;
    }

    public void setDefaultTextNotBold(boolean defaultTextNotBold) {
        this.defaultTextNotBold = defaultTextNotBold;
    }

    /**
     * 设置滑动tab的监听器
     */
    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setDelegateTabClickListener(DelegateTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setDividerFactor(float dividerFactor) {
        this.dividerFactor = dividerFactor;
    }

    /**
     * Changes the selected title color in onDraw; the bar's paint keeps its color until
     * setSelectIndicator is called.
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void setSelectIndicator(int color) {
        selectPaint.setColor(color);
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTabBackground(int tabBackground) {
        this.tabBackground = tabBackground;
    }

    public void setTabIndicationInterpolator(TabIndicationInterpolator tabIndicationInterpolator) {
        this.tabIndicationInterpolator = tabIndicationInterpolator;
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        this.tabPaddingLeftRight = paddingPx;
    }

    /**
     * Only the field changes; the text paint keeps the size set in the constructor.
     */
    public void setTabTextSize(int textSizePx) {
        this.tabTextSize = textSizePx;
    }

    /**
     * 预设置tab标题
     *
     * @param tabTitles 标题
     * @param position  选中的位置
     */
    public void setTabs(String[] tabTitles, int position) {
        this.currentTab = position;
        if (tabTitles != null && tabTitles.length > 0) {
            tabCount = tabTitles.length;
            tabs = new ArrayList<>();
            visibleTabs = new ArrayList<>();
            if (tabCount > 0) {
                for (int i = 0; i < tabCount; i++) {
                    String content = !TextUtils.isEmpty(tabTitles[i]) ? tabTitles[i] : "";
                    int paddingLeftRight = tabPaddingLeftRight;
                    tabs.add(new Tab(content, paddingLeftRight, 0, paddingLeftRight, 0));
                    if (i == 0) {
                        tabs.get(i).setLeft(0);
                    } else {
                        tabs.get(i).setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
                    }
                }
                selectedTab = tabs.get(currentTab);
                updateSelectedStates();
                // Requesting a layout makes onLayout recompute the baseline for the new selected
                // tab.
                requestLayout();
            } else {
                tabs.clear();
                visibleTabs.clear();
                invalidate();
            }
        }
    }

    /**
     * Replaces the pager's listener set through setOnPageChangeListener with the internal one;
     * outside code should register through setDelegatePageListener. currentTab is set before
     * populateTabs because populateTabs reads it.
     */
    public void setViewPager(ViewPager pager) {
        if (pager == null) {
            return;
        }
        this.viewPager = pager;
        this.viewPager.setOnPageChangeListener(new InternalViewPagerListener());
        currentTab = this.viewPager.getCurrentItem();
        populateTabs();
        updateSelectedStates();
        requestLayout();
    }

    /**
     * 更新tab标签的title,(设置内容)
     */
    public void updateTitle() {
        if (viewPager == null) {
            return;
        }
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }
        tabCount = pagerAdapter.getCount();
        //更新Tab标签内容
        if (tabCount > 0) {
            String content;
            CharSequence pageTitle;
            for (int i = 0; i < tabCount; i++) {
                pageTitle = pagerAdapter.getPageTitle(i);
                content = !TextUtils.isEmpty(pageTitle) ? pageTitle.toString() : "";
                tabs.get(i).content = content;
            }
        }
        requestLayout();
    }

    /**
     * Spans the middle fifth of the selected tab: a tab at left 0 and 100 wide gives 40 to 60.
     * indicatorCurrentX holds the left edge and indicatorCurrentY the right edge. During a swipe
     * both edges move toward the next tab through separate interpolator curves, and the bar sits
     * just above the bottom border.
     */
    private void computeIndicatorRect() {
        if (selectedTab == null) {
            return;
        }
        scrollDelta = clampScrollDelta(scrollDelta);
        float indicatorHeight = this.indicatorHeight;

        float indicatorCurrentX = selectedTab.getLeft() + selectedTab.getWidth() / 2.5F;
        float indicatorCurrentY = selectedTab.getRight() - selectedTab.getWidth() / 2.5F;
        if (tabOffset > 0 && currentTab < tabCount - 1) {
            Tab nextTab = tabs.get(currentTab + 1);
            final float nextIndicatorCurrentX = nextTab.getLeft() + nextTab.getWidth() / 2.5F;
            final float nextIndicatorCurrentY = nextTab.getRight() - nextTab.getWidth() / 2.5F;
            final float blendOffset = tabIndicationInterpolator.getLeftEdge(tabOffset);
            final float blendOffsetOther = tabIndicationInterpolator.getRightEdge(tabOffset);
            indicatorCurrentX += blendOffset * (nextIndicatorCurrentX - indicatorCurrentX);
            indicatorCurrentY += blendOffsetOther * (nextIndicatorCurrentY - indicatorCurrentY);
        }

        float textHeight = getMeasuredHeight() - this.bottomBorderHeight - indicatorHeight;
        indicatorRect.set(indicatorCurrentX, textHeight, indicatorCurrentY, textHeight + indicatorHeight);
    }

    /**
     * Used by the selection animation. The bar moves from the tab at currentTab to the tab at
     * currentTabOffsetPixels, and the leading edge depends on the direction. The vertical position
     * differs from computeIndicatorRect: the bar sits INDICATOR_OFFSET_PX below the vertically
     * centered text.
     */
    private void computeIndicatorBounds(int currentTab, int currentTabOffsetPixels) {
        scrollDelta = clampScrollDelta(scrollDelta);
        Tab currentTabView = tabs.get(currentTabOffsetPixels);
        Tab previousTabView = tabs.get(currentTab);
        float indicatorHeight = this.indicatorHeight;
        float indicatorCurrentX = previousTabView.getLeft() + previousTabView.getWidth() / 2.5F;
        float indicatorCurrentY = previousTabView.getRight() - previousTabView.getWidth() / 2.5F;
        if (tabOffset >= 0) {
            float blendOffset, blendOffsetOther;
            // When moving right the left edge follows getLeftEdge; when moving left the two curves
            // swap, so the bar's leading side always uses the same curve.
            if (currentTab < currentTabOffsetPixels) {
                blendOffset = tabIndicationInterpolator.getLeftEdge(tabOffset);
                blendOffsetOther = tabIndicationInterpolator.getRightEdge(tabOffset);
            } else {
                blendOffset = tabIndicationInterpolator.getRightEdge(tabOffset);
                blendOffsetOther = tabIndicationInterpolator.getLeftEdge(tabOffset);
            }
            final float targetIndicatorX = currentTabView.getLeft() + currentTabView.getWidth() / 2.5F;
            final float targetIndicatorY = currentTabView.getRight() - currentTabView.getWidth() / 2.5F;
            indicatorCurrentX += blendOffset * (targetIndicatorX - indicatorCurrentX);
            indicatorCurrentY += blendOffsetOther * (targetIndicatorY - indicatorCurrentY);
        }
        // place the indicator just below the vertically centered tab text
        float textHeight = (getMeasuredHeight() - selectedTab.getHeight()) / 2 + selectedTab.getHeight() + INDICATOR_OFFSET_PX;
        indicatorRect.set(indicatorCurrentX, textHeight, indicatorCurrentY, textHeight + indicatorHeight);
    }

    /**
     * 对所有tab进行向左/或者向右偏移，偏移量是scrollDelta。
     * 造成的结果就是整个tabs的left和right都发生了偏移，且偏移量严格相等。
     * offset all of tabs to left or right by scrollDelta,
     * making all of the tabs' left and right scrolled for the exact same offset distance
     */
    private void offsetTabs() {
        // Clamped before use so no tab moves past the edges.
        scrollDelta = clampScrollDelta(scrollDelta);
        visibleTabs.clear();
        Tab tab;
        for (int i = 0; i < tabCount; i++) {
            tab = tabs.get(i);
            //根据deltaX来移动
            tab.setLeft(tab.getLeft() + scrollDelta);
            visibleTabs.add(tab);
        }
    }

    /**
     * Marks only the tab at currentTab as selected and rebuilds visibleTabs. The list is skipped
     * while visibleTabs is still null.
     */
    private void updateSelectedStates() {
        scrollDelta = clampScrollDelta(scrollDelta);
        if (visibleTabs != null) {
            visibleTabs.clear();
            Tab tab;
            for (int i = 0; i < tabCount; i++) {
                tab = tabs.get(i);
                tab.isSelected = i == currentTab;
                visibleTabs.add(tab);
            }
        }
    }

    /**
     * 限制偏移量，使tabs不会滑出边界
     */
    private int clampScrollDelta(int delta) {
        if (delta > 0) {
            // moving right: stop when the first tab reaches the left edge
            if (tabs.get(0).getLeft() + delta >= 0) {
                delta = 0 - tabs.get(0).getLeft();
            }
        }
        if (delta < 0) {
            // moving left: stop when the last tab reaches the right edge
            if (tabs.get(tabCount - 1).getRight() + delta <= getWidth()) {
                // Example: last right 1200, width 1080 and first left -30 give min(-120, 30),
                // which is -120.
                return (int) Math.min(getWidth() - tabs.get(tabCount - 1).getRight(), 0 - tabs.get(0).getLeft());
            }
        }
        return delta;
    }

    /**
     * An inner class because width and height are measured with the outer text paint. Only left is
     * stored: getRight is computed from left and width, not from the right field.
     */
    public class Tab {
        public int bottom;
        public boolean isSelected;
        public int left;
        public int right;
        public int top;
        public String content;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;

        public Tab() {
        }

        public Tab(String content) {
            this(content, 0);
        }

        public Tab(String content, int padding) {
            this(content, padding, padding, padding, padding);
        }

        public Tab(String content, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.content = content;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }

        public int getBottom() {
            return bottom;
        }

        public int getHeight() {
            // text height is measured once and cached
            if (textHeight == 0) {
                // The cache sits on the outer view, so all tabs share one measured text height.
                textHeight = (int) (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
            }
            return paddingTop + textHeight + paddingBottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return left + getWidth();
        }

        public int getTop() {
            return top;
        }

        public int getWidth() {
            // The text is measured on every call, so changing content changes the width at once.
            return paddingLeft + (int) textPaint.measureText(content) + paddingRight;
        }

        public void setLeft(int left) {
            this.left = left;
        }
    }

    /**
     * onTouchEvent calls these on finger up: onTabClick with the index from tabIndexAt, or
     * onEmptyDoubleClick when a double tap ends outside every tab.
     */
    public static interface DelegateTabClickListener {
        /**
         * 指定点击的某个tab
         */
        public void onTabClick(int pos);

        /**
         * 双击空白地方的事件
         */
        public void onEmptyDoubleClick();
    }

    /**
     * Created only by setViewPager. Each callback first updates the strip and then forwards to
     * mDelegatePageListener when one is set.
     */
    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        private InternalViewPagerListener() {
        }

        @Override
        public void onPageScrolled(int currentTab, float currentTabOffset, int currentTabOffsetPixels) {
            // Out-of-range page indices are ignored.
            if (tabs.size() == 0 || currentTab < 0 || currentTab >= tabs.size()) {
                return;
            }
            // While swiping, currentTab follows the leftmost visible page, not the final
            // selection.
            SlidingTabStrip.this.currentTab = currentTab;
            selectedTab = tabs.get(currentTab);
            // Set before scrollToTab so that the refreshLayout inside it blends the indicator
            // toward the next tab.
            tabOffset = currentTabOffset;

            Tab startTab = tabs.get(currentTab);
            Tab endTab = null;
            if ((currentTab + 1) < tabCount) {
                endTab = tabs.get(currentTab + 1);
            }

            // Turns the fraction into pixels over the same half-width span scrollToTab divides by.
            // With widths 160 and 240 and an offset of 0.5, this passes 100, which places the
            // center point midway between the two tab midpoints.
            SlidingTabStrip.this.scrollToTab(currentTab, startTab != null && endTab != null ? (int) (currentTabOffset * (startTab.getWidth() / 2 + endTab.getWidth() / 2)) : 0);

            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(currentTab, currentTabOffset, currentTabOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Updates only the selection flags; the indicator and tab positions come from
            // onPageScrolled.
            currentTab = position;
            updateSelectedStates();
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }

        }
    }
}
