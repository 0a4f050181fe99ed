/*
 * Shows a horizontally scrolling row of text tabs bound to a ViewPager, with a small rounded bar
 * drawn under the current tab. setViewPager builds one tab per adapter page and installs
 * PageChangeListener. That listener records the page position and fractional offset, scrolls the
 * strip to follow, and invalidates so drawIndicator can place the bar between the current and next
 * tab. Page selection and theme changes recolor tab titles through refreshTabTextColors. Tab
 * clicks are turned back into an index and reported through OnTabClickListener. The strip replaces
 * the pager's own listener, so outside code listens via setPageChangeListener and gets every event
 * forwarded.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

import java.util.ArrayList;
import java.util.List;

public class SlidingTabStrip extends HorizontalScrollView implements OnThemeChangedListener {
    public static final String TAG = SlidingTabStrip.class.getSimpleName();

    // 常量
    public static final byte DEFAULT_ALPHA = 0x26;
    /**
     * Fallbacks for attributes the layout leaves unset; the size ones are in dp and are multiplied
     * by display density in the constructor, while DEFAULT_TEXT_SIZE is in sp.
     */
    public static final float DEFAULT_SCROLL_RATIO = 0.5F;
    public static final int DEFAULT_BORDER_WIDTH = 1;
    public static final int DEFAULT_UNDERLINE_HEIGHT = 2;
    public static final int DEFAULT_INDICATOR_MARGIN = 8;
    public static final int DEFAULT_SCROLL_PADDING = 24;
    public static final int DEFAULT_TAB_PADDING = 15;
    public static final int DEFAULT_TEXT_SIZE = 14;
    public static final int DEFAULT_TAB_MARGIN = 6;

    /**
     * Fixed pixel width of the bar, taken from the dp_16 dimension; drawIndicator centres a bar of
     * this width under each tab.
     */
    private int indicatorWidth;
    // 指标矩形
    private RectF indicatorRect = new RectF();
    // 需要突出的 Tab 的列表索引。
    private List<Integer> highlightedTabs = new ArrayList<>();
    // 画笔
    private final Paint borderPaint;
    private final Paint indicatorPaint;
    private final Paint highlightPaint;
    /**
     * Turns on anti-aliasing and bitmap filtering for everything drawn in onDraw, including the
     * rounded bar.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private float cornerRadius;  // 圆角半径

    private TabIndicationInterpolator tabIndicationInterpolator;

    /**
     * The scroll view's single child; child i is the tab for page i, and populateTabs,
     * scrollToTabOffset, drawIndicator and TabClickListener all rely on that order.
     */
    private LinearLayout tabsContainer;

    // Viewpager
    private ViewPager viewPager;
    /**
     * Outside listener; PageChangeListener updates the strip first and then forwards each event
     * here.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    // 自定义属性
    private boolean equalWidthTabs;
    private int tabBackgroundResId;
    private int tabPadding;                  // TAB padding
    private int tabBottomPadding;
    private int indicatorColor;              // 指标颜色
    private int borderColor;
    private int selectedTabTextColor;
    private int unSelectedTabTextColor;
    private int defaultTabTextColor;
    private int tabTextSize;
    private float scrollRatio;               // 滚动比率
    private int indicationMode;              // 指标滚动动画模式
    private int underlineHeight;             // 底部横线高度
    private int indicatorBottomMargin;
    private int scrollPadding;
    private int highlightTabTextColor;

    /**
     * The same LayoutParams instance is given to every tab created, so changing it alters all tabs
     * at once.
     */
    private LinearLayout.LayoutParams defaultTabLayoutParams;
    private LinearLayout.LayoutParams expandedTabLayoutParams;

    // onPageChangeListener 的属性
    private int currentPosition = 0;
    /**
     * currentPosition and this fraction (0 to 1 of the way to the next page) are written by
     * onPageScrolled and setViewPager and read by drawIndicator.
     */
    private float currentPositionOffset = 0f;

    /**
     * Page count captured by populateTabs; scrollToTabOffset, drawIndicator and
     * refreshTabTextColors bound their indices by it.
     */
    private int tabCount;

    // 标签点击监听器
    public OnTabClickListener tabClickListener;

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches tabsContainer to at least the strip's width, which gives weighted equal-width
        // tabs the full width to share.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the bar.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        indicatorWidth = PluginRely.getDimen(R.dimen.dp_16);

        // 获取自定义属性
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.G0);
        equalWidthTabs = a.getBoolean(10, false);
        tabBackgroundResId = a.getResourceId(13, R.drawable.background_tab);

        // Each read falls back to a DEFAULT constant converted to pixels, e.g. 24 dp at density 3
        // gives 72 px.
        scrollPadding = a.getDimensionPixelOffset(8, (int) (DEFAULT_SCROLL_PADDING * density));

        tabPadding = a.getDimensionPixelOffset(14, (int) (DEFAULT_TAB_PADDING * density));

        scrollRatio = a.getFloat(4, DEFAULT_SCROLL_RATIO);
        underlineHeight = a.getDimensionPixelOffset(1, (int) (DEFAULT_UNDERLINE_HEIGHT * density));
        indicatorBottomMargin = a.getDimensionPixelOffset(6, (int) (DEFAULT_INDICATOR_MARGIN * density));

        final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // getDimension returns pixels, so dividing by scaledDensity gives sp again for setTextSize
        // in createTabView; e.g. 42 px at scaledDensity 3 gives 14.
        tabTextSize = Math.round(a.getDimension(19, DEFAULT_TEXT_SIZE * scaledDensity) / scaledDensity);

        // 为指标和边框颜色设置默认值。
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
        // Theme foreground with its alpha replaced by 0x26 (38 of 255); opaque black 0xFF000000
        // becomes 0x26000000. It is the fallback for both indicator and border colors.
        int primaryColor = withAlpha(value.data, DEFAULT_ALPHA);
        indicatorColor = a.getColor(3, primaryColor);
        borderColor = a.getColor(0, primaryColor);

        // 用于突出显示某些选项卡。
        highlightTabTextColor = a.getColor(5, getResources().getColor(R.color.color_common_text_accent));
        // Selected titles default to the highlight color; unselected titles use the default text
        // color set below.
        selectedTabTextColor = a.getColor(9, highlightTabTextColor);
        // 正常的标签。
        defaultTabTextColor = a.getColor(2, getResources().getColor(android.R.color.black));
        unSelectedTabTextColor = defaultTabTextColor;

        // The field's current value (0 at this point) is the fallback, and the result picks the
        // interpolator below.
        indicationMode = a.getInt(7, indicationMode);

        // Every attribute is read before this call, because the TypedArray must not be used after
        // recycle.
        a.recycle();

        defaultTabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Width 0 with weight 1 gives each tab an equal share of the container width.
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

        tabIndicationInterpolator = TabIndicationInterpolator.of(indicationMode);

        tabBottomPadding = Util.dipToPixel(getContext(), DEFAULT_TAB_MARGIN);

        // Displays wider than 480 px get the larger radius dimension; others get the 1 px one.
        cornerRadius = getResources().getDimension(PluginRely.getDisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);

        // BORDER PAINT
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);

        // INDICATOR PAINT
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setStrokeWidth(1 * density);

        highlightPaint = new Paint();
        // drawIndicator fills the bar with this paint, so its color is the bar's color.
        highlightPaint.setColor(highlightTabTextColor);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // HorizontalScrollView accepts only one child, so every tab goes inside tabsContainer.
        addView(tabsContainer);

        highlightedTabs.clear();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When attached, moves the strip to the pager's current page if a pager was set earlier.
        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
            scrollToTabOffset(currentPosition, 0);
        }
    }


    /**
     * Needs a pager with a non-null adapter. Appends one tab per page in page order, so child
     * index equals page index. setViewPager clears the old tabs before calling this.
     */
    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            TextView textView;
            ViewGroup tabView;
            boolean highlight = highlightedTabs.contains(i);
            tabView = createTabView(getContext(), highlight);

            if (tabView != null && tabView.getChildAt(0) instanceof TextView) {
                textView = (TextView) tabView.getChildAt(0);
                CharSequence title = adapter.getPageTitle(i);
                textView.setText(title);
            }

            if (tabView != null) {
                // Each tab gets its own listener instance; the page index is worked out at click
                // time.
                tabView.setOnClickListener(new TabClickListener());
            }

            tabsContainer.addView(tabView);

        }
    }

    /**
     * Scrolls so the tab at pageIndex, moved right by offset pixels, sits scrollPadding from the
     * left edge. With no tabs or an out-of-range index it does nothing. Example: tab left 300,
     * offset 30, scrollPadding 72 gives scrollTo(258); HorizontalScrollView clamps that to its
     * scrollable range.
     */
    private void scrollToTabOffset(int pageIndex, int offset) {
        // 如果选项卡的数量为零，或者如果位置超出范围，则什么都不做。
        if (tabCount == 0 || pageIndex < 0 || pageIndex >= tabCount) {
            return;
        }

        View tabView = tabsContainer.getChildAt(pageIndex);
        if (tabView != null) {
            int newScrollX = tabView.getLeft() + offset;

            // 第一个选项卡且没有偏移量时，不减去滚动边距。
            if (pageIndex > 0 || offset > 0) {
                newScrollX -= scrollPadding;
            }
            scrollTo(newScrollX, 0);
        }
    }


    /**
     * The title TextView is child 0 of the returned layout, where populateTabs and
     * refreshTabTextColors look for it. The width mode is fixed from equalWidthTabs when the tab
     * is built.
     */
    public ViewGroup createTabView(final Context context, boolean hasIcon) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setPadding(tabPadding, 0, tabPadding, tabBottomPadding );
        layout.setBackgroundResource(tabBackgroundResId);
        layout.setLayoutParams(!equalWidthTabs ? defaultTabLayoutParams : expandedTabLayoutParams);

        TextView textView;
        textView = new TextView(context);
        textView.setId(com.vellelor.iReaderFree.R.id.sliding_tab_strip_textview);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
        textView.setSingleLine();
        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(textView, textLp);

        return layout;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.setDrawFilter(drawFilter);
        // Drawn after super.onDraw so the bar sits above the background. The canvas is already in
        // content coordinates here, so tab getLeft values apply directly and the bar scrolls with
        // the tabs.
        drawIndicator(canvas);
    }

    /**
     * 绘制一个指标栏，其滚动位置由当前/下一个选项卡视图的相对位置定义。
     *
     * @param canvas 画图板
     */
    private void drawIndicator(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // Skipping the layout editor and the no-tabs case also keeps getChildAt below from
        // returning null.
        if (isInEditMode() || tabCount == 0) {
            return;
        }

        final int height = getMeasuredHeight();
        View currentTabView = tabsContainer.getChildAt(currentPosition);

        // Left x of a bar centred in the current tab; e.g. tab left 0, width 100, indicatorWidth
        // 32 gives 34.
        int startOffset = currentTabView.getLeft() + (currentTabView.getWidth() - indicatorWidth) / 2;

        if (currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);

            final int nextTabLeft = nextTab.getLeft() + (nextTab.getWidth() - indicatorWidth) / 2;

            // Interpolates linearly toward the centred spot under the next tab. Continuing the
            // example, a next tab with left 100 and width 120 gives 144, and offset 0.5 gives 34 +
            // 0.5 × 110 = 89. The last tab has no next tab, so the bar stays under it.
            startOffset = (int) (currentPositionOffset * (nextTabLeft - startOffset) + startOffset);
        }

        // The bottom edge sits on the bottom padding and the top edge indicatorBottomMargin
        // higher, so that margin sets the bar's height; e.g. height 120, padding 0, margin 24
        // spans 96 to 120.
        indicatorRect.set(startOffset, height - indicatorBottomMargin - getPaddingBottom(), startOffset + indicatorWidth, height - getPaddingBottom());
        canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, highlightPaint);
    }

//--------------------------------------------SETTERs----------------------------------------------

    public void setViewPager(ViewPager viewPager) {
        // A null pager is ignored and the previous binding stays.
        if (viewPager == null) {
            return;
        }
        this.viewPager = viewPager;
        // Old tabs go first so that child indices match the new adapter's pages.
        tabsContainer.removeAllViews();
        viewPager.setOnPageChangeListener(new PageChangeListener());
        populateTabs();
        // Set after populateTabs so refreshTabTextColors finds the tabs to color.
        currentPosition = viewPager.getCurrentItem();
        currentPositionOffset = 0f;
        refreshTabTextColors(viewPager.getCurrentItem());
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.viewPagerPageChangeListener = listener;
    }

    public void setTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    /**
     * 更新标签文本颜色
     */
    private void refreshTabTextColors(int position) {

        // The tab at position gets selectedTabTextColor and every other tab gets
        // unSelectedTabTextColor; a position outside 0..tabCount-1 leaves every tab unselected.
        for (int i = 0; i < tabCount; i++) {

            View tabView = tabsContainer.getChildAt(i);
            if (tabView instanceof ViewGroup && TextView.class.isInstance(((ViewGroup) tabView).getChildAt(0))) {
                if (i != position) {
                    ((TextView) ((ViewGroup) tabView).getChildAt(0)).setTextColor(unSelectedTabTextColor);
                } else {
                    ((TextView) ((ViewGroup) tabView).getChildAt(0)).setTextColor(selectedTabTextColor);
                }
            }
        }
    }


    /**
     * 根据主题设置颜色
     *
     * @param isNightMode
     */
    @Override
    public void onThemeChanged(boolean isNightMode) {
        // Selected titles and the bar share one theme color. The final invalidate redraws the bar
        // with the new paint.
        selectedTabTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
        highlightPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        borderPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_bar_bottomborder));
        unSelectedTabTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
        if (viewPager != null) {
            refreshTabTextColors(viewPager.getCurrentItem());
        }
        invalidate();
    }

    /**
     * 返回替换了透明度的颜色。
     */
    public static int withAlpha(int color, byte alpha) {
        // Keeps the red, green and blue channels and replaces only alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

//--------------------------------------------GETTERs----------------------------------------------

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getUnderlineHeight() {
        return underlineHeight;
    }

    public int getSelectedTextColor() {
        return selectedTabTextColor;
    }

    public float getScrollRatio() {
        return scrollRatio;
    }

    public int getHighlightColor() {
        return highlightTabTextColor;
    }

    public int getIndicatorBottomMargin() {
        return indicatorBottomMargin;
    }

    public int getScrollPadding() {
        return scrollPadding;
    }

//--------------------------------------------SETTERs----------------------------------------------

    public void setScrollRatio(float scrollRatio) {
        this.scrollRatio = scrollRatio;
    }

    /**
     * Takes effect at the next refreshTabTextColors: page selection, setViewPager or a theme
     * change.
     */
    public void setSelectedTextColor(int textColor) {
        this.selectedTabTextColor = textColor;
    }

    public void setUnSelectedTextColor(int textColor) {
        this.unSelectedTabTextColor = textColor;
    }

    /**
     * createTabView reads this value, so it applies to tabs built by a later setViewPager.
     */
    public void setTabTextSize(int textSize) {
        this.tabTextSize = textSize;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setUnderlineHeight(int underlineHeight) {
        this.underlineHeight = underlineHeight;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightTabTextColor = highlightColor;
    }

    /**
     * createTabView reads this value when it picks layout params, so only tabs built afterwards
     * change.
     */
    public void setEqualWidthTabs(boolean equalWidthTabs) {
        this.equalWidthTabs = equalWidthTabs;
    }

    /**
     * drawIndicator uses this value as the bar's height from the next redraw.
     */
    public void setIndicatorBottomMargin(int margin) {
        this.indicatorBottomMargin = margin;
    }

    public void setScrollPadding(int scrollPadding) {
        this.scrollPadding = scrollPadding;
    }

    /**
     * createTabView reads this value, so only tabs built afterwards get the new horizontal
     * padding.
     */
    public void setTabPaddingLeftRight(int textPadding) {
        this.tabPadding = textPadding;
    }

    /**
     * 自定义 OnPageChangeListener.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Last scroll state from the pager; onPageSelected checks it before jumping.
         */
        private int pageScrollState;

        @Override
        public void onPageScrollStateChanged(int state) {
            pageScrollState = state;

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Bounds are checked against the actual child count rather than tabCount.
            final int tabCount = tabsContainer.getChildCount();

            if (position < 0 || position >= tabCount) {
                return;
            }

            currentPosition = position;
            currentPositionOffset = positionOffset;

            View currentTabView = tabsContainer.getChildAt(position);

            // Scroll offset is proportional to the current tab's width, e.g. 0.25 × 120 = 30 px,
            // so the strip glides with the page.
            int scrollOffset = currentTabView != null ? (int) (positionOffset * currentTabView.getWidth()) : 0;
            scrollToTabOffset(position, scrollOffset);

            // Triggers onDraw so the bar follows the new offset.
            SlidingTabStrip.this.invalidate();

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            refreshTabTextColors(position);
            // While dragging or settling, onPageScrolled already moves the strip; only an idle
            // pager, as after a jump without scrolling, needs this direct scroll.
            if (pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTabOffset(position, 0);
                SlidingTabStrip.this.invalidate();
            }

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Finds the clicked tab's index by identity. A view not in the container reports
            // nothing, and the pager is not switched here; the listener must do that.
            for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                if (v == tabsContainer.getChildAt(i)) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(i);
                    }
                    return;
                }
            }

        }

    }
}
