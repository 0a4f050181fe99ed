/*
 * Draws a horizontally scrollable row of tabs for a ViewPager, with titles, optional subtitles,
 * red dots, a bottom border and a rounded indicator bar. setViewPager builds one Tab per adapter
 * page with cumulative left positions and installs an internal page listener. That listener calls
 * scrollToTab, which moves the current tab's midpoint toward the display centre and slides the
 * indicator toward the next tab. Drags, flings and page scrolls all set scrollDelta and call
 * updateTabLayout, which clamps the delta, shifts every tab's left in place, rebuilds the visible
 * list, recomputes the indicator and redraws. Because lefts are mutated in place, scrollDelta is a
 * relative shift applied once per update, not an absolute offset. Tabs must be populated through
 * setViewPager before touch, layout or indicator code that indexes them runs.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseTabPagerAdapter;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

import java.util.ArrayList;

public class SlidingCenterTabStrip extends View implements OnThemeChangedListener {
    public static final String TAG = SlidingCenterTabStrip.class.getSimpleName();
    public static final int DEFAULT_TAB_PADDING = 16;
    public static final int DEFAULT_TITLE_SIZE = 14;
    public static final int DEFAULT_SUB_TITLE_SIZE = 12;
    public static final int DEFAULT_BORDER_HEIGHT = 2;
    public static final int DEFAULT_INDICATOR_HEIGHT = 8;
    /**
     * Computed once when the class loads, from the application context, so APP.getAppContext must
     * already be usable at that point.
     */
    public static final int INDICATOR_DOT_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);

    public static final int DEFAULT_SCROLL_OFFSET = 24;
    public static final float DEFAULT_DIVIDER_FACTOR = 0.5f;
    public static final byte DEFAULT_DIVIDER_ALPHA = 0x26;
    public static final int DEFAULT_INTERPOLATOR_TYPE = 1;
    /**
     * tabs holds every tab in page order, with lefts in current view coordinates; visibleTabs is
     * the subset overlapping 0..measured width, and it is the only list onDraw paints.
     */
    public ArrayList<Tab> tabs, visibleTabs;
    public int currentPosition = 0;
    /**
     * Pending horizontal shift in pixels; positive moves tabs right. It is consumed by
     * updateVisibleTabs, which adds it to every left, so it must be reset before each layout pass.
     */
    public int scrollDelta;
    /**
     * Shared by all tabs and filled lazily by Tab.getHeight with the title paint's size at the
     * first call.
     */
    public int cachedTextHeight = 0;
    public RectF indicatorRect = new RectF();
    public boolean needBottomBorder = true;
    public int subTitleSpacing = Util.dipToPixel(2); // DP

    // ------
    // Colors
    // ------
    public int indicatorColor;
    public int selectedColor;
    public int unselectedColor;
    public int dividerColor;
    public int bottomBorderColor;

    // -------------------------------
    // Appearance & Layout configs
    // -------------------------------
    public boolean expandEnabled;
    public int tabBackground;
    public int scrollOffset;
    public int tabPaddingLeftRight;
    public float dividerFactor;
    public int tabTextSize;
    public int subTextSize;
    public int interpolatorType;

    /**
     * Fraction from 0 to 1 of the pager's drag toward the next page; used only to blend the
     * indicator toward the next tab.
     */
    public float positionOffset;
    public int indicatorHeight;
    public int bottomBorderHeight;

    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener mDelegatePageListener;
    public TabIndicationInterpolator tabIndicationInterpolator;
    /**
     * Source of the indicator's edges and of the text baseline; set by populateTabs and
     * onPageScrolled.
     */
    public Tab selectedTab;
    /**
     * Y of the text baseline, computed in onLayout and shared by titles and subtitles.
     */
    public int textBaseline;

    public final Paint dividerPaint;
    public final Paint bottomBorderPaint;
    public final Paint indicatorPaint;
    public final Paint titlePaint;
    public final Paint subTitlePaint;
    public final Paint redPointPaint;
    /**
     * Refreshed by setTabTextSize so onLayout's baseline follows the current title size.
     */
    public Paint.FontMetricsInt fontMetrics;

    public OverScroller scroller;
    public VelocityTracker velocityTracker;

    public int maxFlingVelocity;
    public int minFlingVelocity;
    /**
     * Records fling direction, because the scroller always runs with positive X and computeScroll
     * must choose the sign of each step.
     */
    public boolean scrollingLeft;
    /**
     * Scroller X at the previous computeScroll, so each frame applies only the increment.
     */
    public int lastScrollX;
    public int touchSlop;
    public float cornerRadius;

    public int tabCount;
    /**
     * Previous pointer position; each move applies x - lastX, so the strip follows the finger step
     * by step rather than from the down point.
     */
    public int lastX, lastY;
    public boolean dragging;
    public boolean horizontalDrag;
    public boolean directionChecked;
    public DelegateTabClickListener tabClickListener;
    /**
     * Receives the index of a tapped tab; onTouchEvent calls it only for a non-drag tap on a tab
     * other than the current one.
     */
    public static interface DelegateTabClickListener {
        void onTabClick(int index);
    }

    public boolean selectBold;
    /**
     * Point of ACTION_DOWN; the distance from it decides when a gesture becomes a drag.
     */
    public Point downPoint = new Point();

    public SlidingCenterTabStrip(Context context)
    {
        this(context, null);
    }

    public SlidingCenterTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        final float density = getResources().getDisplayMetrics().density;

        // Attributes are read by index into the styleable array; pixel defaults are the DEFAULT_*
        // dp constants multiplied by screen density.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.G0);
        expandEnabled = a.getBoolean(10, false);
        tabBackground = a.getResourceId(13, R.drawable.background_tab);
        scrollOffset = a.getDimensionPixelOffset(8, (int) (DEFAULT_SCROLL_OFFSET * density));
        tabPaddingLeftRight = a.getDimensionPixelOffset(14, (int) (DEFAULT_TAB_PADDING * density));
        dividerFactor = a.getFloat(4, DEFAULT_DIVIDER_FACTOR);
        bottomBorderHeight = a.getDimensionPixelOffset(1,
                (int) (DEFAULT_BORDER_HEIGHT * density));

        indicatorHeight = a.getDimensionPixelOffset(6,
                (int) (DEFAULT_INDICATOR_HEIGHT * density));
        tabTextSize = a.getDimensionPixelOffset(19,
                DEFAULT_TITLE_SIZE);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's foreground colour; withAlpha keeps its RGB and replaces the alpha
        // for the default divider and border colour.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int baseColor = withAlpha(outValue.data, DEFAULT_DIVIDER_ALPHA);
        dividerColor = a.getColor(3, baseColor);
        bottomBorderColor = a.getColor(0, baseColor);
        indicatorColor = a.getColor(5,
                getResources().getColor(R.color.sliding_tab_rip_indicator_color));
        selectedColor = a.getColor(9, indicatorColor);
        unselectedColor = a.getColor(2, getResources()
                .getColor(android.R.color.black));
        // Falls back to the field's current value, which is still 0 while the constructor runs.
        interpolatorType = a.getInt(7, interpolatorType);
        a.recycle();
        tabIndicationInterpolator = TabIndicationInterpolator.of(interpolatorType);

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dp_2);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(1.0f * density);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);

        titlePaint = new TextPaint();
        titlePaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
        titlePaint.setColor(unselectedColor);
        titlePaint.setAntiAlias(true);
        // 计算高度
        fontMetrics = titlePaint.getFontMetricsInt();
        titlePaint.setTextAlign(Paint.Align.CENTER);

        subTitlePaint = new TextPaint();
        // subTextSize has not been assigned yet and is 0 here; setTabSubTextSize gives the
        // subtitle its real size.
        subTitlePaint.setTextSize(Util.sp2px(APP.getAppContext(), subTextSize));
        subTitlePaint.setColor(unselectedColor);
        subTitlePaint.setAntiAlias(true);

        redPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPointPaint.setColor(getResources().getColor(R.color.theme_red_font_color));

        scroller = new OverScroller(context);
        // Touch slop and fling limits are scaled for this device and drive the drag and fling
        // checks in onTouchEvent.
        velocityTracker = VelocityTracker.obtain();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Replaces only the alpha channel; for example black 0xFF000000 with alpha 0x26 becomes
     * 0x26000000.
     */
    public static int withAlpha(int color, byte alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Returns false whenever all tabs fit. A positive delta moves content right and is allowed
     * only while the first tab starts left of 0. A negative delta is allowed only while the last
     * tab ends past the right edge. With no tabs built it returns false.
     */
    private boolean canScrollBy(float scrollDelta) {
        if (tabs == null || tabs.isEmpty()) {
            return false;
        }
        if (tabs.get(0).getLeft() >= 0 && tabs.get(tabCount - 1).getRight() <= getMeasuredWidth()) {
            return false;
        }
        // Example with a 320 px wide view, first left -40 and last right 300: delta 10 is allowed
        // because the first tab is still left of 0, while delta -10 is refused because the last
        // tab already ends inside the view.
        return (!(scrollDelta > 0) || tabs.get(0).getLeft() < 0)
            && (!(scrollDelta < 0) || tabs.get(tabCount - 1).getRight() > getMeasuredWidth());
    }

    /**
     * Runs the fling from 0 with a positive velocity in both directions and bounds its travel by
     * the room left to scroll. computeScroll then turns scroller positions into signed per-frame
     * deltas using scrollingLeft.
     */
    private void flingScroll(int velocityX) {
        scrollDelta = lastScrollX = 0;
        if (velocityX < 0) {
            scrollingLeft = false;
            int maxScrollDelta = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
            // Caps the speed at maxFlingVelocity; with max 8000, a velocity of -9000 becomes 8000
            // and -500 becomes 500.
            int fixedVelocity = velocityX < -maxFlingVelocity ? maxFlingVelocity : -velocityX;
            scroller.fling(0, 0, fixedVelocity, 0, 0, maxScrollDelta, 0, 0);
        } else {
            scrollingLeft = true;
            int fixedVelocity = velocityX > maxFlingVelocity ? maxFlingVelocity : velocityX;
            // Travel to the right is limited to how far the first tab sits left of 0; a first left
            // of -120 allows at most 120 px.
            int maxScrollDelta = - tabs.get(0).getLeft();
            scroller.fling(0, 0, fixedVelocity, 0, 0, maxScrollDelta, 0, 0);
        }
        // scrollDelta is 0 here, so this only refreshes and invalidates; the redraw starts the
        // computeScroll loop that advances the fling.
        updateTabLayout();
    }

    /**
     * 计算每个tab的布局位置
     */
    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter, tabs keep their previous value, which is null on first binding;
        // setViewPager checks this.
        if (adapter == null) {
            return;
        }

        this.tabCount = adapter.getCount();
        tabs = new ArrayList<Tab>();
        visibleTabs = new ArrayList<Tab>();
        if (tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                // Empty titles and subtitles stay as empty strings, so measuring and drawing never
                // receive null text.
                String title = "";
                String subTitle = "";
                if (!TextUtils.isEmpty(adapter.getPageTitle(i).toString())) {
                    title = adapter.getPageTitle(i).toString();
                }
                if (adapter instanceof BaseTabPagerAdapter) {
                    BaseTabPagerAdapter tabAdapter = (BaseTabPagerAdapter) adapter;
                    if (!TextUtils.isEmpty(tabAdapter.getSubTitle(i))) {
                        subTitle = tabAdapter.getSubTitle(i);
                    }
                }
                // Horizontal padding comes from tabPaddingLeftRight at this moment, and vertical
                // padding is 0, so later padding changes need a fresh populateTabs.
                tabs.add(new Tab(title, subTitle, tabPaddingLeftRight, 0,
                        tabPaddingLeftRight, 0));
                if (i == 0) {
                    tabs.get(i).setLeft(0);
                } else {
                    // Lefts are cumulative widths; widths 80, 100 and 90 give lefts 0, 80 and 180.
                    tabs.get(i).setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
                }
            }
            // currentPosition must already hold the pager's item, which setViewPager sets before
            // calling this.
            selectedTab = tabs.get(currentPosition);
        } else {
            // Emptying the lists and redrawing makes onDraw return early because tabCount is 0.
            tabs.clear();
            visibleTabs.clear();
            invalidate();
        }
    }

    /**
     * 更新布局位置并重新绘制
     */
    private void updateTabLayout() {
        // Visible tabs are updated first because that step applies the shift, and the indicator
        // must be measured from the shifted lefts.
        updateVisibleTabs();
        updateIndicatorBounds();
        invalidate();
    }

    /**
     * Compares against shifted view coordinates; both edges are inclusive, so an x on a shared
     * edge maps to the earlier tab, and x outside every tab gives -1.
     */
    private int findTabIndex(float x) {
        for (int i = 0; i < tabCount; ++i) {
            if (x >= tabs.get(i).getLeft() && x <= tabs.get(i).getRight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bar spans only the title text, leaving out both paddings and the subtitle width. During
     * a page drag, each edge moves toward the next tab's matching edge by the interpolator's
     * fraction; for example, start 20, next start 120 and leftEdge 0.5 give 70.
     */
    private void updateIndicatorBounds() {
        scrollDelta = clampScrollDelta(scrollDelta);
        float indicatorTop = indicatorHeight;
        int indicatorStart = selectedTab.getLeft() + selectedTab.paddingLeft;
        int indicatorEnd = selectedTab.getRight() - selectedTab.getSubTitleWidth() - selectedTab.paddingRight;

        if (positionOffset > 0.0f && currentPosition < (tabCount - 1)) {
            final Tab nextTab = tabs.get(currentPosition + 1);
            final float leftEdge = tabIndicationInterpolator.getLeftEdge(positionOffset);
            final float rightEdge = tabIndicationInterpolator.getRightEdge(positionOffset);
            indicatorStart = (int) (indicatorStart
                    + leftEdge * (nextTab.getLeft() + nextTab.paddingLeft - indicatorStart));
            indicatorEnd = (int) (indicatorEnd
                    + rightEdge * (nextTab.getRight() - nextTab.getSubTitleWidth() - nextTab.paddingRight - indicatorEnd));
        }

        // The bar sits flush with the bottom: height 48 and indicator 2 give a bar from 46 to 48.
        indicatorTop = getMeasuredHeight() - indicatorTop;
        float indicatorBottom = indicatorTop + indicatorHeight;
        indicatorRect.set(indicatorStart, indicatorTop, indicatorEnd, indicatorBottom);
    }

    /**
     * Adds the clamped delta to every left, so calling it twice with the same scrollDelta shifts
     * twice. A tab counts as visible when its right is past 0 and its left is not past the
     * measured width.
     */
    private void updateVisibleTabs() {
        scrollDelta = clampScrollDelta(scrollDelta);
        visibleTabs.clear();
        for (int i = 0; i < tabCount; i++) {
            final Tab tab = tabs.get(i);
            tab.setLeft(tab.getLeft() + scrollDelta);
            if (tab.getRight() > 0 && tab.getLeft() <= getMeasuredWidth()) {
                visibleTabs.add(tab);
            }
        }
    }

    /**
     * Rebuilds visibility and marks only currentPosition as selected, without moving any tab.
     */
    private void updateSelectedState() {
        scrollDelta = clampScrollDelta(scrollDelta);
        visibleTabs.clear();
        for (int i = 0; i < tabCount; i++) {
            final Tab tab = tabs.get(i);
            tab.isSelected = i == currentPosition;
            if (tab.getRight() > 0 && tab.getLeft() <= getMeasuredWidth()) {
                visibleTabs.add(tab);
            }
        }
    }

    /**
     * Limits a shift so the first tab never moves right of 0 and the last tab never moves left of
     * the right edge. For example, first left -30 and delta 50 gives 30, leaving the first tab at
     * 0.
     */
    private int clampScrollDelta(int delta) {
        // we don't want left area of first tab to exceed the left bound
        if (delta > 0 && tabs.get(0).getLeft() + delta >= 0) {
            delta = 0 - tabs.get(0).getLeft();
        }
        // nor have the right area of last tab exceed the right bound of this view
        if (delta < 0 && tabs.get(tabCount - 1).getRight() + delta <= getMeasuredWidth()) {
            // Example with width 320, last right 350 and first left -20: delta -50 would leave the
            // right at 300, so it becomes min(-30, 20) = -30. When all tabs fit, with first left 0
            // and last right 200, delta -10 becomes min(120, 0) = 0.
            delta = Math.min(getMeasuredWidth() - tabs.get(tabCount - 1).getRight(),
                    0 - tabs.get(0).getLeft());
        }
        return delta;
    }

    public void applyDayTheme() {
        // Selected titles are painted with indicatorColor, so both take the same colour. Titles
        // pick up colours at draw time, but nothing here redraws.
        indicatorColor = selectedColor = ThemeManager.getInstance().getColor(
                R.color.common_text_primary);
        indicatorPaint.setColor(selectedColor);
        unselectedColor = ThemeManager.getInstance().getColor(
                R.color.common_text_hint);
        subTitlePaint.setColor(unselectedColor);
    }

    public void applyNightTheme() {
        // Same as applyDayTheme with the night colour resources; the subtitle paint is recoloured
        // directly because onDraw never sets it.
        indicatorColor = selectedColor = ThemeManager.getInstance().getColor(
                R.color.common_text_primary_night);
        indicatorPaint.setColor(selectedColor);
        unselectedColor = ThemeManager.getInstance().getColor(
                R.color.common_text_hint_night);
        subTitlePaint.setColor(unselectedColor);
    }

    @Override
    public void computeScroll() {
        // Example: scroller X goes 0, 30, 50. With scrollingLeft the deltas are 30 then 20;
        // without it they are -30 then -20. Each updateTabLayout invalidates, which calls this
        // again until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            int newX = scroller.getCurrX();
            if (scrollingLeft) {
                scrollDelta = newX - lastScrollX;
            } else {
                scrollDelta = lastScrollX - newX;
            }
            lastScrollX = newX;
            updateTabLayout();
        }
    }

    public void enableExpand(boolean expandEnabled) {
        this.expandEnabled = expandEnabled;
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

    public Tab getSelectedTab()
    {
        return selectedTab;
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

    /**
     * With an empty key, returns an x near the right edge: the parent's width minus 9 dp, or this
     * view's width. Otherwise it finds the tab whose title equals key, scrolls it back when it
     * starts within 63 dp of the right edge, sets its red dot, and returns its centre x. If
     * several titles match, the last one wins; with no match the result is 0.
     */
    public int getTabXOffset(String key) {
        int offset = 0;
        if (TextUtils.isEmpty(key)) {
            if (getParent() != null) {
                offset = ((View) getParent()).getMeasuredWidth() - Util.dipToPixel2(getContext(), 9);
            } else {
                offset = getMeasuredWidth();
            }

        } else {
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                if (key.equals(tab.content)) {
                    // 靠近右边缘的时候往回挪
                    if (tab.left > getMeasuredWidth() - Util.dipToPixel(getContext(), 63)) {
                        scrollToTab(i, tab.left);
                    }
                    tab.redPoint = true;
                    offset = tab.left + tab.getWidth() / 2;
                }
            }
            LOG.I("Guide", " offset" + offset);
            invalidate();
        }
        return offset;

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Returns before anything else, so neither tabs nor the indicator is touched when nothing
        // has been populated.
        if (tabCount == 0) {
            return;
        }

        for (int i = 0; i < visibleTabs.size(); i++) {
            Tab tab = visibleTabs.get(i);
            String content = tab.content;
            // The title paint is shared, so colour and bold are set for every tab. Drawing a
            // selected tab clears its red dot, so a dot disappears once its page is shown.
            if (tab.isSelected) {
                titlePaint.setColor(indicatorColor);
                titlePaint.setFakeBoldText(selectBold);
                tab.redPoint = false;
            } else {
                titlePaint.setFakeBoldText(false);
                titlePaint.setColor(unselectedColor);
            }

            if (tab.redPoint) {
                // The dot sits just right of the title area. Tabs built by populateTabs have top
                // 0, so its centre y is 3 radii; a 3 dp radius at density 3 is 9 px and gives y
                // 27.
                canvas.drawCircle(tab.getRight() - tab.paddingRight + INDICATOR_DOT_RADIUS / 2.0f, tab.getTop() + INDICATOR_DOT_RADIUS * 3,
                        INDICATOR_DOT_RADIUS, redPointPaint);
            }

            // The title paint is centre-aligned, so this is the title's centre: a tab at left 100
            // with width 120 and subtitle width 20 gives 150. The subtitle paint keeps the default
            // left alignment and starts half the title's glyph width plus subTitleSpacing to the
            // right.
            float left = tab.getLeft() + (tab.getWidth() - tab.getSubTitleWidth()) / 2.0f;
            canvas.drawText(content, left, textBaseline, titlePaint);
            canvas.drawText(tab.subContent, left + tab.getTitleWidthWithoutPadding() / 2.0f
                            + subTitleSpacing,
                    textBaseline, subTitlePaint);
        }

        if (needBottomBorder) {
            // The border spans the full canvas width along the bottom edge, with the indicator
            // drawn over it afterwards.
            canvas.drawRect(0, getMeasuredHeight() - bottomBorderHeight, canvas.getWidth(),
                    getMeasuredHeight(), bottomBorderPaint);
        }

        // draw indicator line
        canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (selectedTab != null) {
            // Centres the text vertically, since top + bottom of the font metrics offsets the
            // ascent. Tabs from populateTabs have zero vertical padding, so height 48, top -15 and
            // bottom 4 give (48 + 11) / 2 = 29. In the else branch the padding terms cancel.
            textBaseline =
                    (getHeight() - selectedTab.paddingBottom + selectedTab.paddingTop - (fontMetrics.bottom + fontMetrics.top)) / 2;
        } else {
            textBaseline =
                    (getHeight() - tabPaddingLeftRight + tabPaddingLeftRight - (fontMetrics.bottom + fontMetrics.top)) / 2;
        }

    }

    @Override
    public void onThemeChanged(boolean isDay)
    {
        // Colours come from ThemeManager lookups; the bottom border becomes transparent and the
        // view redraws with the new colours.
        indicatorColor = selectedColor = ThemeManager.getInstance().getColor(
                R.color.sliding_tab_rip_indicator_color);
        indicatorPaint.setColor(ThemeManager.getInstance().getColor(
                R.color.sliding_tab_rip_indicator_color));
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(
                R.color.transparent));
        unselectedColor = ThemeManager.getInstance().getColor(
                R.color.sliding_tab_title_text_color);
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the tracker so that ACTION_UP can compute the release velocity.
        velocityTracker.addMovement(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Application-wide left and right scrolling is switched off at the start of each
                // gesture and decided again on every move.
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                downPoint.set(x, y);
                dragging = false;
                lastX = x;
                if (!scroller.isFinished()) {
                    // Touching down stops a running fling so that the finger takes over from the
                    // current position.
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - lastX;
                int a2b = Util.calculateA2B(downPoint, new Point(x, y));
                APP.setEnableScrollToLeft(false);
                // Right scrolling passes to the app only while the finger moves right and the
                // strip cannot move right. That includes the case where all tabs fit, since
                // canScrollBy then returns false.
                APP.setEnableScrollToRight(!canScrollBy(1) && dx > 0);
                // A gesture becomes a drag once Util.calculateA2B between the down point and the
                // current point reaches touchSlop; until then, moves change nothing.
                if (a2b >= touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (!directionChecked) {
                        horizontalDrag = Math.abs(x - lastX) > Math.abs(y - lastY);
                        directionChecked = true;
                    }
                    // While dragging, the parent is told not to intercept, so the pager does not
                    // take the horizontal movement.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    // Each move applies only its own step; the layout changes only when that step
                    // can still scroll.
                    scrollDelta = dx;
                    lastX = x;
                    lastY = y;
                    if (canScrollBy(dx)) {
                        updateTabLayout();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is computed in pixels per second to match the scaled fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fling needs an active drag, speed above the minimum and room to scroll in the
                // direction of the last move's step.
                if (dragging && Math.abs(velocityX) > minFlingVelocity && canScrollBy(scrollDelta)) {
                    flingScroll(velocityX);
                } else if (!dragging && tabClickListener != null && currentPosition != findTabIndex(lastX)
                        && findTabIndex(lastX) != -1) {
                    tabClickListener.onTabClick(findTabIndex(lastX));
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // ACTION_UP falls through here, so every gesture ends with a clear tracker and the
                // drag and direction flags reset.
                velocityTracker.clear();
                dragging = false;
                directionChecked = false;
                break;
        }
        // Consuming every event keeps this view receiving the rest of each gesture.
        return true;
    }

    public void scrollToTab(int position, int positionOffsetPixels)
    {
        // position is only range-checked; the tab that is centred is the one at currentPosition.
        if (tabCount == 0 || position < 0 || position >= tabCount
                || currentPosition < 0) {
            return;
        }
        // The centre is half the display width, not half of this view's width.
        int center = DeviceInfor.DisplayWidth() / 2;

        Tab tab = tabs.get(currentPosition);
        scrollDelta = tab.getLeft() + positionOffsetPixels;
        if (tab != null) {
            int x = tab.getLeft() + tab.getWidth() / 2;
            if (currentPosition + 1 < tabCount) {
                Tab nextTab = tabs.get(currentPosition + 1);
                int endX = nextTab.getLeft() + nextTab.getWidth() / 2;
                // The shift is centre minus the moving midpoint, which runs from this tab's
                // midpoint to the next one's as positionOffsetPixels covers half of each width.
                // Example: midpoint 400, no progress and centre 180 give -220, before clamping.
                scrollDelta = -(int) ((endX - x) * positionOffsetPixels * 1.0f
                        / (tab.getWidth() / 2 + nextTab.getWidth() / 2) + x - center);
            } else if (tabCount == 1)
            {
                // A single tab never scrolls.
                scrollDelta = 0;
            }
            else
            {
                // For the last of several tabs, the large negative shift is clamped; last right
                // 500 and width 320 with first left 0 gives -180, which puts the last tab flush
                // with the right edge.
                scrollDelta = -tab.getRight();
            }
            updateTabLayout();
        }

    }

    public void setBottomBorderColor(int bottomBorderColor) {
        this.bottomBorderColor = bottomBorderColor;
        // The paint is updated with the field, so the next draw uses the new colour.
        bottomBorderPaint.setColor(bottomBorderColor);
    }

    public void setBottomBorderHeight(int bottomBorderHeightPx) {
        this.bottomBorderHeight = bottomBorderHeightPx;
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener)
    {
        mDelegatePageListener = listener;
    }

    public void setDelegateTabClickListener(DelegateTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setDividerFactor(float dividerFactor) {
        this.dividerFactor = dividerFactor;
    }

    public void setIndicatorColor(int indicatorColorPx) {
        this.indicatorColor = indicatorColorPx;
        indicatorPaint.setColor(indicatorColorPx);
    }

    /**
     * Takes effect the next time updateIndicatorBounds runs.
     */
    public void setIndicatorHeight(int indicatorHeightPx) {
        this.indicatorHeight = indicatorHeightPx;
    }

    public void setNeedBottomBorder(boolean needBottomBorder) {
        this.needBottomBorder = needBottomBorder;
        // Redraws at once so the border appears or disappears right away.
        invalidate();
    }

    public void setScrollOffset(int scrollOffsetPx) {
        this.scrollOffset = scrollOffsetPx;
    }

    @VersionCode(20500)
    public void setSelectBold(boolean selectBold) {
        // Read by onDraw for the selected tab only; other tabs are always drawn without fake bold.
        this.selectBold = selectBold;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTabBackground(int tabBackgroundResId) {
        this.tabBackground = tabBackgroundResId;
    }

    public void setTabIndicationInterpolator(
            TabIndicationInterpolator tabIndicationInterpolator) {
        this.tabIndicationInterpolator = tabIndicationInterpolator;
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        // Only tabs built by a later populateTabs use the new padding.
        this.tabPaddingLeftRight = paddingPx;
    }

    public void setTabSubTextSize(int size) {
        this.subTextSize = size;
        // The size is in sp and is converted to pixels for the subtitle paint; requestLayout lets
        // layout follow the new size.
        subTitlePaint.setTextSize(Util.sp2px(APP.getAppContext(), subTextSize));
        requestLayout();
    }

    public void setTabTextSize(int size) {
        this.tabTextSize = size;
        titlePaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
        // Metrics are refreshed so onLayout computes the baseline for the new size.
        fontMetrics = titlePaint.getFontMetricsInt();
        requestLayout();
    }

    /**
     * 绑定viewpager，设置页面滑动监听
     */
    public void setViewPager(ViewPager viewPager)
    {
        if (viewPager != null) {
            this.viewPager = viewPager;
            // Replaces any listener already on the pager; other code receives page events through
            // setDelegatePageListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            // Set before populateTabs, which uses currentPosition to pick selectedTab.
            currentPosition = this.viewPager.getCurrentItem();
            populateTabs();
            // tabs is still null when the pager had no adapter.
            if (tabs != null) {
                updateSelectedState();
            }
        }
    }

    /**
     * Handles each page event here first, then forwards it unchanged to the delegate listener when
     * one is set.
     */
    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        private InternalViewPagerListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (mDelegatePageListener != null)
            {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels)
        {
            // The local count comes from the list size and hides the outer field within this
            // method.
            int tabCount = tabs.size();
            if (tabCount == 0 || position < 0 || position >= tabCount)
            {
                return;
            }
            currentPosition = position;
            selectedTab = tabs.get(currentPosition);
            SlidingCenterTabStrip.this.positionOffset = positionOffset;
            Tab tab = tabs.get(position);
            Tab nextTab = null;
            if (currentPosition + 1 < SlidingCenterTabStrip.this.tabCount) {
                nextTab = tabs.get(currentPosition + 1);
            }
            int offset  = 0;
            if (tab != null && nextTab != null) {
                // The offset is the fraction of half of each tab's width; widths 100 and 80 at 0.5
                // give (50 + 40) × 0.5 = 45. scrollToTab divides by the same sum, so the midpoint
                // moves by exactly positionOffset of the way.
                offset = (int) ((tab.getWidth() / 2 + nextTab.getWidth() / 2) * positionOffset);
            }
            // Besides centring, this refreshes the indicator through updateTabLayout, using the
            // positionOffset stored above.
            scrollToTab(position, offset);

            if (mDelegatePageListener != null)
            {
                mDelegatePageListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            currentPosition = position;
            // Only the selected flags and the visible list change here; selectedTab is updated in
            // onPageScrolled.
            updateSelectedState();
            invalidate();
            if (mDelegatePageListener != null)
            {
                mDelegatePageListener.onPageSelected(position);
            }
        }

    }

    public void useDefaultConfig()
    {
        // Sizes are given in sp and converted by the setters. The padding reaches only tabs
        // populated afterwards, so this must run before setViewPager.
        setTabIndicationInterpolator(TabIndicationInterpolator.LINEAR);
        setIndicatorHeight(Util.dipToPixel(getContext(), 2));
        setTabTextSize(14);
        setTabSubTextSize(12);
        setNeedBottomBorder(false);
        this.titlePaint.setFakeBoldText(true);
        setTabPaddingLeftRight(Util.dipToPixel(getContext(), 14));
    }

    /**
     * An inner class, so every size is measured on demand with the strip's current paints, and
     * widths follow any change in text size.
     */
    public class Tab {
        public int left, top, right, bottom;
        public String key;
        public String content;
        public int paddingLeft, paddingRight, paddingTop, paddingBottom;
        public String subContent;
        public boolean isSelected;
        public boolean redPoint = false;
        public Rect textBounds = new Rect();

        public Tab() {
        }

        public Tab(String content) {
            this(content, 0);
        }

        public Tab(String content, int padding) {
            this(content, "", padding, padding, padding, padding);
        }

        public Tab(String content, String subContent, int paddingLeft, int paddingTop,
                   int paddingRight, int paddingBottom) {
            this.content = content;
            this.subContent = subContent;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }

        public int getBottom() {
            return bottom;
        }

        public int getHeight() {
            // Uses the measured advance of one sample character as the text height, cached in the
            // strip's shared field.
            if (cachedTextHeight == 0) {
                cachedTextHeight = (int) (titlePaint.measureText("汉"));
            }
            int height = paddingTop + cachedTextHeight
                    + paddingBottom;
            return height;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            // Derived from left plus the live width, so a change in text size moves the right edge
            // without moving left.
            return left + getWidth();
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getSubTitleWidth() {
            return (int) subTitlePaint.measureText(subContent);
        }

        public int getTitleWidth() {
            return (int) titlePaint.measureText(content);
        }

        public int getTitleWidthWithoutPadding() {
            // Returns the tight glyph-bounds width, which can be narrower than measureText's
            // advance; empty titles give 0.
            if (TextUtils.isEmpty(content)) {
                return 0;
            }
            textBounds.setEmpty();
            titlePaint.getTextBounds(content, 0, content.length(),
                    textBounds);
            return textBounds.width();
        }

        public int getTop() {
            return top;
        }

        public int getWidth() {
            // Example: padding 16 on each side, title advance 56 and no subtitle give a width of
            // 88.
            return paddingLeft + (int) titlePaint.measureText(content) + paddingRight
                    + getSubTitleWidth();
        }
    }
}
