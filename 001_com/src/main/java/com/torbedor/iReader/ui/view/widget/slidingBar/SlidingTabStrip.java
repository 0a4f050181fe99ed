/*
 * Horizontal scrolling tab bar bound to a ViewPager. setViewPager clears the tab container,
 * installs an internal page listener, builds one tab view per adapter page with its title, then
 * colors the selected tab. While pages scroll, that listener records currentPosition and
 * positionOffset, scrolls the strip to keep the tab in view and invalidates, so onDraw slides a
 * rounded indicator from the current tab toward the next. Tab clicks switch the pager page and
 * notify an optional delegate, and page events are forwarded to a delegate page listener. When red
 * points are enabled, each tab carries either a plain dot or a count badge, and theme changes
 * reload the colors and repaint.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlidingTabStrip extends HorizontalScrollView implements OnThemeChangedListener {

	public static final String TAG = SlidingTabStrip.class.getSimpleName();
	public static final int DEFAULT_SCROLL_OFFSET_DP = 24;
	public static final int DEFAULT_TAB_PADDING_DP = 15;
	public static final int DEFAULT_TAB_BOTTOM_PADDING_DP = 9;
	/**
	 * Alpha that withAlpha applies to the theme foreground color to derive the default divider and
	 * bottom border colors; 0x26 is 38 out of 255.
	 */
	public static final byte DEFAULT_TAB_ALPHA = 0x26;
	public static final int DEFAULT_BOTTOM_BORDER_HEIGHT_DP = 2;
	public static final int DEFAULT_INDICATOR_HEIGHT_DP = 8;
	public static final int DEFAULT_TAB_TEXT_SIZE = 16;
	public static final int DEFAULT_INDICATION_MODE = 1;
	public static final float DEFAULT_DIVIDER_FACTOR = 0.5f;

	/**
	 * Called after a click has already moved the pager to the clicked page.
	 */
	public DelegateTabClickListener tabClickListener;
	public ViewPager.OnPageChangeListener mDelegatePageListener;
	public LinearLayout tabsContainer;
	public ViewPager viewPager;
	/**
	 * Reused on every draw so onDraw allocates no rectangle.
	 */
	public RectF indicatorRect = new RectF();
	/**
	 * Positions whose tabs are built with a count badge instead of a plain dot; it is read when
	 * tabs are created, so it must be set before setViewPager to change the built views.
	 */
	public List<Integer> redPointTabs = new ArrayList<Integer>();

	public interface DelegateTabClickListener {
		void onTabClick(int position);
	}

	/**
	 * Set from the adapter count in populateTabs and used as the valid range for positions
	 * elsewhere.
	 */
	public int tabCount;
	public int currentPosition;
	/**
	 * Fraction of the way from currentPosition toward the next tab, written by the page listener
	 * and read by onDraw.
	 */
	public float positionOffset;
	public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * config properties
	 */
	public int scrollOffset;
	public int tabPaddingLeftRight;
	public int tabPaddingBottom;
	public int tabIndicationMode;
	public TabIndicationInterpolator tabIndicationInterpolator;
	/**
	 * Fixed pixel width from a dimension resource, so the indicator does not follow the tab width.
	 */
	public int indicatorWidth;
	public float indicatorRadius;
	public float dividerFactor;
	/**
	 * Chooses weight-1 layout params so tabs share the width equally; read only when tab views are
	 * created.
	 */
	public boolean expandEnabled;
	/**
	 * Gates both the creation of dot or badge children and every update through
	 * updateTabRightDrawable.
	 */
	public boolean redPointEnabled;
	public int bottomBorderHeight;
	public int indicatorHeight;
	public int tabTextSize;
	public int indicatorColor;
	public int dividerColor;
	public int bottomBorderColor;
	public int selectedColor;
	public int unselectedColor;
	public int defaultUnselectedColor;
	public int tabBackgroundRes;
	public final Paint indicatorPaint;
	public final Paint dividerPaint;
	public final Paint bottomBorderPaint;

	public int pointTopMargin;
	public int pointLeftMargin;
	public Drawable redDotDrawable;
	public int dotSize;
	public int dotLeftMargin;
	public int dotTopMargin;


	public LinearLayout.LayoutParams expandTabLayoutParams;
	public LinearLayout.LayoutParams wrapTabLayoutParams;

	/**
	 * getters and setters
	 */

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
		return tabBackgroundRes;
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

	public void enableExpand(boolean expand) {
		expandEnabled = expand;
	}

	public void showNumInRedPoint(Integer... positions) {
		redPointTabs = Arrays.asList(positions);
	}

	/**
	 * Shows or hides the plain dot on a tab; a count badge is left untouched by this variant.
	 */
	public void showTabRigthtDrawable(int position, boolean isShow) {
		updateTabRightDrawable(false, position, isShow ? 1 : 0);
	}
	
	/**
	 * Passes a count to the badge; it has an effect only for positions listed in redPointTabs
	 * whose indicator child is a UIPointFrameLayout.
	 */
	public void showTabRigthtDrawable(int position, int version) {
		updateTabRightDrawable(true, position, version);
		return;
	}

	/**
	 * The indicator is child 1 of the tab because createTabView adds the TextView first. Positions
	 * outside the tab range and a disabled red point feature return silently. Example: zh false
	 * with additional 0 sets the dot INVISIBLE, so it keeps its layout space.
	 */
	private void updateTabRightDrawable(boolean zh, int position, int additional) {

		if (!redPointEnabled || position < 0 || position >= tabCount) {
			return;
		}

		ViewGroup vGroup = (ViewGroup) tabsContainer.getChildAt(position);
		View indicator = vGroup.getChildAt(1);

		if (zh && redPointTabs.contains(position) && UIPointFrameLayout.class.isInstance(indicator)) {
			((UIPointFrameLayout) indicator).setPointCount(additional);

		} else if (!zh) {
			indicator.setVisibility(additional > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public SlidingTabStrip(Context context) {
		this(context, null);
	}

	public SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// Stretches the container to the viewport width so expanded tabs fill the bar when their
		// content is narrower.
		setFillViewport(true);
		// ViewGroups skip onDraw by default; the indicator is painted in onDraw, so drawing must
		// be enabled.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;
		indicatorWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);

		// Each attribute falls back to a default when absent; dp defaults are multiplied by
		// density, for example 24 dp at density 2 gives a scrollOffset of 48 px.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabStrip);

		expandEnabled = ta.getBoolean(10, false);
		redPointEnabled = ta.getBoolean(20, false);
		tabBackgroundRes = ta.getResourceId(13, R.drawable.background_tab);
		scrollOffset = ta.getDimensionPixelOffset(8,
				(int) (DEFAULT_SCROLL_OFFSET_DP * density));
		tabPaddingLeftRight = ta.getDimensionPixelOffset(14,
				(int) (DEFAULT_TAB_PADDING_DP * density));
		dividerFactor = ta.getFloat(4, DEFAULT_DIVIDER_FACTOR);
		bottomBorderHeight = ta.getDimensionPixelOffset(1,
				(int) (DEFAULT_BOTTOM_BORDER_HEIGHT_DP * density));
		indicatorHeight = ta.getDimensionPixelOffset(6,
				(int) (DEFAULT_INDICATOR_HEIGHT_DP * density));
		// Stored in pixels, with the 16 sp default converted through the display metrics, and
		// later applied with COMPLEX_UNIT_PX.
		tabTextSize = ta.getDimensionPixelOffset(19,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TAB_TEXT_SIZE,
						getResources().getDisplayMetrics()));
		TypedValue outValue = new TypedValue();
		// The theme foreground color, given alpha 0x26, becomes the default for the divider and
		// bottom border.
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		int foregroundColor = outValue.data;
		int defaultBottomBorderColor = withAlpha(foregroundColor, DEFAULT_TAB_ALPHA);
		dividerColor = ta.getColor(3, defaultBottomBorderColor);
		bottomBorderColor = ta.getColor(0, defaultBottomBorderColor);
		indicatorColor = ta.getColor(5, getResources().getColor(R.color.color_common_text_accent));
		// Without an explicit value, the selected text uses the indicator color.
		selectedColor = ta.getColor(9, indicatorColor);
		unselectedColor = ta.getColor(2, getResources().getColor(android.R.color.black));						
		defaultUnselectedColor = unselectedColor;
		tabIndicationMode = ta.getInt(7, tabIndicationMode);

		ta.recycle();

		wrapTabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		expandTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		tabIndicationInterpolator = TabIndicationInterpolator.of(tabIndicationMode);
		tabPaddingBottom = Util.dipToPixel(getContext(), DEFAULT_TAB_BOTTOM_PADDING_DP);

		// Half the height gives the indicator rounded ends; the integer division truncates, so a
		// height of 9 px gives a radius of 4.
		indicatorRadius = indicatorHeight / 2;

		dividerPaint = new Paint();
		dividerPaint.setColor(bottomBorderColor);

		bottomBorderPaint = new Paint();
		bottomBorderPaint.setAntiAlias(true);
		bottomBorderPaint.setColor(dividerColor);
		bottomBorderPaint.setStrokeWidth(1 * density);

		indicatorPaint = new Paint();
		indicatorPaint.setColor(indicatorColor);

		// The scroll view's only child; the tab at each index corresponds to the pager page with
		// the same index.
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		pointTopMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_negative_10);
		pointLeftMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_negative_4);
		dotSize = APP.getResources().getDimensionPixelSize(R.dimen.dp_8);
		dotLeftMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_3);
		dotTopMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_2);
		redDotDrawable = APP.getResources().getDrawable(R.drawable.slidingtab_shape_red_point);
		redPointTabs.clear();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-syncs the highlighted tab and scroll position with the pager's current page when the
		// view is attached.
		if (viewPager != null) {
			currentPosition = viewPager.getCurrentItem();			
			scrollToTab(currentPosition, 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(drawFilter);

		canvas.setDrawFilter(drawFilter);

		// With no tabs, getChildAt would return null, so nothing is drawn; the layout editor is
		// skipped as well.
		if (isInEditMode() || tabCount == 0) {
			return;
		}

		final int height = getMeasuredHeight();

		// default: line below current tab
		View currentTab = tabsContainer.getChildAt(currentPosition);
		// Centers the indicator under the tab: a tab at left 100 and width 120 with indicatorWidth
		// 40 gives 100 + 40 = 140.
		int lineLeft = currentTab.getLeft()
				+ (currentTab.getWidth() - indicatorWidth) / 2 ;

		// interpolate the left coordinate between current and next tab
		if (currentPosition < tabCount - 1) {

			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			final int tabWidth = nextTab.getWidth();
			final int nextTabLeft = nextTab.getLeft()
					+ (tabWidth - indicatorWidth) / 2 ;

			// Linear interpolation toward the next tab: with the next left at 260 and offset 0.25,
			// 140 + 0.25 × 120 = 170. The last tab has no next tab and keeps its own position.
			lineLeft = (int) (positionOffset * (nextTabLeft - lineLeft) + lineLeft);
		}

		// The indicator occupies the bottom indicatorHeight pixels of the strip.
		indicatorRect.set(lineLeft, height - indicatorHeight, lineLeft + indicatorWidth,
				height);
		canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);

	}

	/**
	 * em selects a count badge instead of a dot. The order of children, TextView at index 0 and
	 * then the indicator, is relied on by populateTabs, updateTabTextColors and
	 * updateTabRightDrawable. Padding is set here only for dot tabs when red points are enabled.
	 */
	public ViewGroup createTabView(Context context, boolean em) {
		RelativeLayout tabView = new RelativeLayout(context);
		if (redPointEnabled && !em) {
			tabView.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, tabPaddingBottom);
		}
		tabView.setBackgroundResource(tabBackgroundRes);
		tabView.setLayoutParams(expandEnabled ? expandTabLayoutParams : wrapTabLayoutParams);

		TextView textView = new TextView(context);
		textView.setId(R.id.sliding_tab_strip_textview);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
		textView.setSingleLine();
		RelativeLayout.LayoutParams tlayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which enables the rule.
		tlayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		tabView.addView(textView, tlayout);

		if (redPointEnabled) {
			// 创建控制圆点显示内容的控件
			if (em) {
				UIPointFrameLayout pf = new UIPointFrameLayout(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Anchors the badge at the text's top-right corner; the margins then shift it from
				// that corner.
				lp.addRule(RelativeLayout.RIGHT_OF, textView.getId());
				lp.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
				lp.topMargin = pointTopMargin;
				lp.leftMargin = pointLeftMargin;
				pf.setPointCount(0);
				tabView.addView(pf, lp);
			} else {
				View mCircularDotView = new View(context);
				// 设置圆点的背景
				mCircularDotView.setBackgroundDrawable(redDotDrawable);
				// 设置圆点的布局参数
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dotSize, dotSize);
				// 放置圆点在条目的右上角
				lp.addRule(RelativeLayout.RIGHT_OF, textView.getId());
				lp.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
				lp.leftMargin = dotLeftMargin;
				lp.topMargin = dotTopMargin;
				// INVISIBLE rather than GONE reserves the dot's space, so showing it later does
				// not shift the text.
				mCircularDotView.setVisibility(View.INVISIBLE);
				tabView.addView(mCircularDotView, lp);
			}
		}
		return tabView;
	}

	/**
	 * Requires viewPager to have an adapter. Each tab receives its own click listener, and the
	 * adapter's page title is set on the TextView child.
	 */
	private void populateTabs() {
		final PagerAdapter adapter = viewPager.getAdapter();
		tabCount = adapter.getCount();

		for (int i = 0; i < tabCount; i++) {
			ViewGroup tabView = createTabView(getContext(), redPointTabs.contains(i));
			if (tabView != null && TextView.class.isInstance(tabView.getChildAt(0))) {
				((TextView) tabView.getChildAt(0)).setText(adapter.getPageTitle(i));
			}
			tabView.setOnClickListener(new TabClickListener());
			tabsContainer.addView(tabView);
		}
	}

	/**
	 * Scrolls so the tab's left edge plus the offset lands scrollOffset pixels from the strip's
	 * left edge. Example: a tab at 300 with offset 60 and scrollOffset 48 scrolls to 312. The
	 * first tab at offset 0 scrolls exactly to 0. The int parameter hides the float field of the
	 * same name.
	 */
	private void scrollToTab(int tabPosition, int positionOffset) {
		if (tabCount == 0 || tabPosition < 0 || tabPosition >= tabCount) {
			return;
		}

		View tabView = tabsContainer.getChildAt(tabPosition);
		if (tabView == null) {
			return;
		}

		int newScrollX = tabView.getLeft() + positionOffset;

		if (tabPosition > 0 || positionOffset > 0) {
			// Not scrolling to the first tab
			newScrollX -= scrollOffset;
		}

		scrollTo(newScrollX, 0);
	}

	public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		public int scrollState;

		private InternalViewPagerListener() {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Uses the container's child count, so events for positions without a tab view are
			// ignored.
			int tabCount = tabsContainer.getChildCount();
			if (tabCount == 0 || position < 0 || position >= tabCount) {
				return;
			}

			currentPosition = position;
			SlidingTabStrip.this.positionOffset = positionOffset;

			View selectedTitle = tabsContainer.getChildAt(position);
			// The scroll follows the drag: offset 0.5 on a 120 px tab adds 60 px.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;

			scrollToTab(position, extraOffset);
			invalidate();

			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Kept so onPageSelected jumps only when idle; during a drag, onPageScrolled already
			// moves the strip.
			scrollState = state;

			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			updateTabTextColors(position);
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				scrollToTab(position, 0);
				invalidate();
			}

			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}

	public class TabClickListener implements OnClickListener {
		private TabClickListener() {
		}

		@Override
		public void onClick(View view) {
			// Finds the clicked tab's index by identity; setCurrentItem then drives the page
			// listener, which updates colors and scrolling.
			for (int i = 0; i < tabsContainer.getChildCount(); i++) {
				if (view == tabsContainer.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					if (tabClickListener != null) {
						tabClickListener.onTabClick(i);
					}
					return;
				}
			}
		}
	}

	public void setBottomBorderColor(int bottomBorderColor) {
		this.bottomBorderColor = bottomBorderColor;
	}

	public void setBottomBorderHeight(int bottomBorderHeight) {
		this.bottomBorderHeight = bottomBorderHeight;
	}

	public void setDelegatePageListener(ViewPager.OnPageChangeListener delegatePageListener) {
		this.mDelegatePageListener = delegatePageListener;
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
	 * Unlike most setters, this one also updates the paint, so the change shows on the next draw.
	 */
	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		indicatorPaint.setColor(indicatorColor);
	}

	/**
	 * The radius is kept at half the height so the rounded ends still match.
	 */
	public void setIndicatorHeight(int indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
		indicatorRadius = indicatorHeight  / 2;
	}

	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
	}

	/**
	 * Stored only; text colors refresh at the next page selection or theme change.
	 */
	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public void setTabBackground(int resId) {
		this.tabBackgroundRes = resId;
	}

	public void setTabIndicationInterpolator(
			TabIndicationInterpolator tabIndicationInterpolator) {
		this.tabIndicationInterpolator = tabIndicationInterpolator;
	}

	public void setTabPaddingLeftRight(int tabPaddingLeftRight) {
		this.tabPaddingLeftRight = tabPaddingLeftRight;
	}

	/**
	 * Applies only to tabs built afterwards by setViewPager.
	 */
	public void setTabTextSize(int textSizePx) {
		tabTextSize = textSizePx;
	}

	/**
	 * A null pager is ignored. Old tabs are removed first so rebinding does not duplicate them.
	 * The pager's page listener is replaced, so other listeners go through
	 * setDelegatePageListener.
	 */
	public void setViewPager(ViewPager pager) {
		if (pager != null) {
			viewPager = pager;
			tabsContainer.removeAllViews();
			pager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabs();
			updateTabTextColors(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onThemeChanged(boolean isNight) {
		// Selected and unselected text colors, the indicator paint and the divider paint are all
		// reloaded from the theme, then the current page's tab colors are reapplied.
		selectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
		indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
		dividerPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_bar_bottomborder));
		unselectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
		if (viewPager != null) {
			updateTabTextColors(viewPager.getCurrentItem());
		}
		invalidate();
	}

	private void updateTabTextColors(int selectedPosition) {
		// Only tab views whose first child is a TextView get colored; the selected index gets
		// selectedColor and all others unselectedColor.
		for (int i = 0; i < tabCount; ++i) {

			View v = tabsContainer.getChildAt(i);
			if (v instanceof ViewGroup) {
				ViewGroup tabView = (ViewGroup) v;
				if (TextView.class.isInstance(tabView.getChildAt(0))) {
					((TextView) tabView.getChildAt(0))
							.setTextColor(i == selectedPosition ? selectedColor
									: unselectedColor);
				}
			}

		}
	}

	/**
	 * Keeps the red, green and blue components and replaces the alpha; the byte 0x26 widens to the
	 * int 38.
	 */
	public static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

}
