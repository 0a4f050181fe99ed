/*
 * Lays out a horizontal title bar: an optional navigation view on the left, a title that sits
 * either after the navigation view or centred among ordinary children, menu views stacked from the
 * right edge, and extra menus placed after a centred title. onMeasure adds up the widths of these
 * groups in a fixed order and caps each child's height at maxButtonHeight. onLayout then places
 * the navigation view, the left title and the right menus first, narrows the remaining span by the
 * content insets, and fills it with ordinary children by their horizontal gravity. When immersive,
 * statusBarHeight is reserved above all content in both passes, and dispatchDraw can paint a strip
 * over it. Each child is tagged through LayoutParams.section, so menus added through addMenu are
 * kept out of the gravity pass.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarHelper;

public class TitleBar extends ViewGroup implements OnThemeChangedListener {
    /**
     * Views added through addMenu, in insertion order. onLayout puts the first visible one at the
     * far right and each later one to the left of the previous one.
     */
    public final ArrayList<View> menuViews = new ArrayList<>();
    /**
     * Menus added after a centred title. onLayout places them left to right, starting where the
     * centred group ends.
     */
    public final ArrayList<View> centerMenuViews = new ArrayList<>();
    /**
     * Set only by setNavigationIcon(int); setColorFilter tints it in addition to the ImageView
     * filter.
     */
    public Drawable navigationIconDrawable;
    public View navigationView;
    public TextView titleView;
    public CharSequence title;
    public int contentInsetLeft;
    public int contentInsetRight;
    public int navHorizontalPaddingLeft;
    public int navHorizontalPaddingRight;
    public int navVerticalPaddingTop;
    public int navVerticalPaddingBottom;
    public Paint statusBarPaint;
    public int maxButtonHeight;
    public boolean collapsible;
    /**
     * Zero unless setImmersive(true). Every child's vertical position and the measured height are
     * shifted by this amount.
     */
    public int statusBarHeight;
    public ColorStateList mTitleTextColor;
    public int titlePadding;
    public boolean immersive;
    /**
     * Vertical fallback for children whose gravity has no vertical part. With this default that
     * means centre vertical.
     */
    public int defaultGravity = Gravity.CENTER_VERTICAL | Gravity.START;
    /**
     * Scratch list that onLayout refills for each gravity group and empties at the end of the
     * pass.
     */
    public final ArrayList<View> gravityViews = new ArrayList<>();
    public boolean drawStatusCover = true;
    /**
     * 标题是否是居中的
     */
    public boolean titleCentered;
    /**
     * 居中标题的可用宽度
     */
    @VersionCode(11510)
    public int centerTitleUsableWidth;
    /**
     * Called at the end of each onLayout, only while the title is centred, with the width computed
     * there for the centred group.
     */
    @VersionCode(11510)
    public OnCenterTitleUsableWidthCalculated centerTitleWidthCalculatedListener;

    public TitleBar(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Default sizes are in dp and are scaled by Util.dipToPixel in init. DEFAULT_TEXT_SIZE is
     * applied in sp to a new title view.
     */
    public static final int DEFAULT_CONTENTINSET = 13;
    public static final int DEFAULT_NAV_PADDING_LEFT = 16;
    public static final int DEFAULT_NAV_PADDING_RIGHT = 21;
    public static final int DEFAULT_TITLE_COLOR = 0xFF222222;
    public static final int DEFAULT_TEXT_SIZE = 16;
    // 前后文案图标的最大尺寸，不能撑大titlebar的高度
    public static final int DEFAULT_MAX_BUTTON_HEIGHT = 80;

    /**
     * 添加无任何特殊属性的子视图。具体参考{@link #addViewWithType(View, int)}
     *
     * @param child 待新增子视图
     */
    private void addDefaultView(View child) {
        // Ordinary children carry section TYPE_CHILD, so both measure and layout handle them by
        // gravity.
        addViewWithType(child, LayoutParams.TYPE_CHILD);
    }

    /**
     * 添加子视图并指定分类。
     *
     * @param child 待新增子视图
     * @param type  子视图分类
     */
    private void addViewWithType(View child, int type) {
        // Converts or reuses the view's params so that section can be stored on a
        // TitleBar.LayoutParams before the view is attached.
        LayoutParams params = toLayoutParams(child);
        params.section = type;
        addView(child, params);
    }

    private void addMenuToStart(Menu menu) {
        addMenuToList(menuViews, menu, LayoutParams.TYPE_MENU);
    }

    private void init(Context context, AttributeSet attrs) {

        // The title colour is kept here so that a title view created later starts with it;
        // setTitleColor replaces it.
        mTitleTextColor = getResources().getColorStateList(R.color.color_common_text_primary);

        this.maxButtonHeight = Util.dipToPixel(context, DEFAULT_MAX_BUTTON_HEIGHT);

        this.contentInsetLeft = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        this.navHorizontalPaddingLeft = Util.dipToPixel(context, DEFAULT_NAV_PADDING_LEFT);
        this.navHorizontalPaddingRight = Util.dipToPixel(context, DEFAULT_NAV_PADDING_RIGHT);
        // The navigation paddings are read only when a navigation view is created. Setters called
        // later do not change an existing navigation view.
        this.navVerticalPaddingTop = 0;
        this.navVerticalPaddingBottom = 0;
        this.titlePadding = 0;
        this.contentInsetRight = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        statusBarPaint = new Paint();
        // The paint starts with the helper's current status bar colour; onThemeChanged and
        // setStatusBarColor update it later.
        statusBarPaint.setColor(StatusBarHelper.getStatusBarColor());
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setContentInsetLeft(int contentInsetLeft) {
        this.contentInsetLeft = contentInsetLeft;
    }

    /**
     * 判断给定view是否是此group的孩子
     *
     * @param child 待检查view
     * @return true 的确是孩子，false 不是孩子。
     */
    private boolean isChildOf(View child) {
        // Parent identity is checked instead of list membership, so a view that was removed or
        // moved elsewhere counts as not attached.
        return child != null && child.getParent() == this;
    }

    /**
     * 判断child是否显示为孩子
     *
     * @param child 待检查view
     * @return true 是[否存在并且] 可见，false 响应条件不成立
     */
    private boolean isVisibleChild(View child) {
        // Only GONE is excluded. An INVISIBLE child still gets measured and laid out, and so keeps
        // its space.
        return child != null && child.getParent() == this && child.getVisibility() != GONE;
    }

    private int getHorizontalMargins(View v) {
        // The cast holds for every child, because checkLayoutParams accepts only
        // TitleBar.LayoutParams and addView converts any other params through
        // generateLayoutParams.
        MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
        return params.leftMargin + params.rightMargin;
    }

    private int getVerticalMargins(View v) {
        MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
        return params.topMargin + params.bottomMargin;
    }

    /**
     * 获取指定分类的孩子视图列表
     *
     * @param outViews 接收的视图列表容器
     * @param gravity  目标视图列表具备什么分类，参考{@link Gravity}
     */
    private void collectViewsByGravity(List<View> outViews, int gravity) {
        // A child qualifies when all of these hold: it is an ordinary child, it is visible, it is
        // not the navigation view, it is not a left-placed title, and its resolved horizontal
        // gravity equals the requested one. For example, a centred title has Gravity.CENTER, which
        // resolves to CENTER_HORIZONTAL.
        int childCount = getChildCount();
        outViews.clear();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (params.section == 0 && isVisibleChild(child) && child != navigationView
                    && (child != titleView || titleCentered)
                    && resolveHorizontalGravity(params.gravity) == gravity) {
                outViews.add(child);
            }
        }
    }

    /**
     * 获取孩子的垂直起始布局坐标值
     * 注意：不包含沉浸状态栏高度值
     *
     * @param view 孩子视图
     * @return 孩子的垂直起始布局坐标值
     */
    private int getChildTop(View view) {
        // The result excludes the status bar strip, and callers add statusBarHeight. TOP uses only
        // the top padding. BOTTOM subtracts statusBarHeight because getHeight includes the strip.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        int h = view.getMeasuredHeight();
        int vGravity = resolveVerticalGravity(params.gravity);
        switch (vGravity) {
            case Gravity.TOP:
                return getPaddingTop();
            case Gravity.BOTTOM:
                return getHeight() - getPaddingBottom() - h - params.bottomMargin - statusBarHeight;
            case Gravity.CENTER_VERTICAL:
            default:
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();
                int height = getHeight() - statusBarHeight;
                // Worked example: height 100, no padding, child 40 tall with topMargin 10 gives
                // spaceAbove 30. If bottomMargin is 40, spaceBelow is 30, which is below 40, so
                // spaceAbove drops to max(0, 30 - 10) = 20.
                int spaceAbove = (height - paddingTop - paddingBottom - h) / 2;
                if (spaceAbove < params.topMargin) {
                    spaceAbove = params.topMargin;
                } else {
                    final int spaceBelow = height - paddingBottom - h - spaceAbove - paddingTop;
                    if (spaceBelow < params.bottomMargin) {
                        spaceAbove = Math.max(0, spaceAbove - (params.bottomMargin - spaceBelow));
                    }
                }
                return paddingTop + spaceAbove;
        }
    }

    /**
     * 将给定view布局到屏幕左边
     *
     * @param child      待布局子视图
     * @param left       参考起始左坐标值
     * @param right      参考起始右坐标值
     * @param forceLeft  为真时，左边距至少为contentInsetLeft
     * @return left + width + rightMargin
     */
    private int layoutViewFromLeft(View child, int left, int right, boolean forceLeft) {
        // forceLeft makes the gap at least contentInsetLeft. For example, with left 0, inset 39
        // and leftMargin 0, the child starts at 39. With a width of 100 it ends at 139, and 139 +
        // rightMargin is returned.
        final MarginLayoutParams lp = (LayoutParams) child.getLayoutParams();

        left += forceLeft ? Math.max(contentInsetLeft, lp.leftMargin) : lp.leftMargin;
        int top = getChildTop(child);
        int childWidth = child.getMeasuredWidth();
        int childRight = left + childWidth;
        // A child that would reach the right limit is clipped to right - rightMargin. The returned
        // left still advances by the full measured width.
        if (childRight >= right) {
            childRight = right - lp.rightMargin;
        }
        child.layout(left, top + statusBarHeight, childRight, top + child.getMeasuredHeight() + statusBarHeight);
        left += childWidth + lp.rightMargin;
        return left;
    }

    /**
     * 将给定view布局到屏幕右边
     *
     * @param child       待布局子视图
     * @param left        参考起始左坐标值
     * @param right       参考起始右坐标值
     * @param forceRight  为真时，右边距至少为contentInsetRight
     * @return right - rightMargin - width - leftMargin
     */
    private int layoutViewFromRight(View child, int left, int right, boolean forceRight) {
        final MarginLayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Mirror of layoutViewFromLeft. For example, with right 1080, rightMargin 0 and width 120,
        // the child spans 960..1080 and 960 - leftMargin is returned as the next right limit.
        right -= forceRight ? Math.max(contentInsetRight, lp.rightMargin) : lp.rightMargin;
        int top = getChildTop(child);
        int childWidth = child.getMeasuredWidth();
        int childLeft = right - childWidth;
        // When there is too little room, the left edge is pinned to left + leftMargin. The
        // returned right still moves by the full width.
        if (childLeft < left) {
            childLeft = lp.leftMargin + left;
        }
        child.layout(childLeft, top + statusBarHeight, right, top + child.getMeasuredHeight() + statusBarHeight);
        right -= childWidth + lp.leftMargin;
        return right;
    }

    /**
     * {@link ViewGroup#measureChildWithMargins(View, int, int, int, int)}，高度限定为精确值
     *
     * @param maxButtonHeight 图标和文案控件的最大尺寸，不能撑大titlebar的高度
     */
    private void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed, int maxButtonHeight) {
        // Same as the framework helper, except that the child's height spec always ends up
        // EXACTLY, so wrap_content buttons cannot grow the bar.
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);

        int childHeightMeasureSpec;
        childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height);

        final int heightMode = MeasureSpec.getMode(childHeightMeasureSpec);
        // AT_MOST becomes the smaller of its size and the cap, and UNSPECIFIED becomes the cap.
        // For example, an AT_MOST spec of 150 px with a 240 px cap yields exactly 150 px.
        if (heightMode != MeasureSpec.EXACTLY) {
            final int height = heightMode != MeasureSpec.UNSPECIFIED ?
                    Math.min(MeasureSpec.getSize(childHeightMeasureSpec), maxButtonHeight)
                    : maxButtonHeight;
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @NonNull
    private LayoutParams toLayoutParams(View v) {
        // A view without params gets wrap_content params with CENTER_VERTICAL|START gravity.
        // Params that already are TitleBar.LayoutParams are returned as the same object, so
        // setting section on them changes the view's own params.
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params == null) {
            return generateDefaultLayoutParams();
        }
        return !checkLayoutParams(params) ? generateLayoutParams(params)
                : (LayoutParams) params;
    }

    private void addMenuToList(@NonNull List<View> list, Menu menu, int type) {
        final View menuView = menu.getMenuView();
        // A view that is already a child is skipped, so adding the same menu twice neither re-adds
        // it nor duplicates it in the list.
        if (menuView != null && !isChildOf(menuView)) {
            // 因为menu可能已经存在父布局viewgroup，所以需要转换一下LayoutParams
            LayoutParams params = toLayoutParams(menuView);
            params.section = type;
            // A margin from the menu replaces the params margin only when it is non-zero. Zero
            // keeps whatever margin the view already had.
            if (menu.getLeftMargin() != 0)
                params.leftMargin = menu.getLeftMargin();
            if (menu.getRightMargin() != 0)
                params.rightMargin = menu.getRightMargin();
            if (menu.getTopMargin() != 0)
                params.topMargin = menu.getTopMargin();
            if (menu.getBottomMargin() != 0) {
                params.bottomMargin = menu.getBottomMargin();
            }
            addView(menuView, params);
            list.add(menuView);
        }
    }

    @VersionCode(11510)
    public interface OnCenterTitleUsableWidthCalculated {
        /**
         * 当标题是居中样式时，可通过该方法获取{@link #centerTitleUsableWidth}
         *
         * @param usableWidth 期望所得usableWidth
         */
        void onCalculated(int usableWidth);
    }

    private int resolveVerticalGravity(int gravity) {
        // NO_GRAVITY, which is the XML default, or any other vertical value not listed falls back
        // to the vertical part of defaultGravity.
        int gravityVertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravityVertical) {
            case Gravity.CENTER_VERTICAL:
            case Gravity.TOP:
            case Gravity.BOTTOM:
                return gravityVertical;
            default:
                return defaultGravity & Gravity.VERTICAL_GRAVITY_MASK;
        }
    }

    /**
     * 解析{@link LayoutParams#gravity}，获取水平分类标记值
     *
     * @param gravity 针对某个非默认子视图，对应的{@link Gravity}值
     * @return 水平{@link Gravity}常量值，参考{@link Gravity}
     */
    @SuppressLint("RtlHardcoded")
    private int resolveHorizontalGravity(int gravity) {
        // Masking with HORIZONTAL_GRAVITY_MASK maps START to LEFT and END to RIGHT whatever the
        // layout direction. NO_GRAVITY and FILL_HORIZONTAL fall to the default, LEFT.
        int gravityHorizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (gravityHorizontal) {
            case Gravity.CENTER_HORIZONTAL:
            case Gravity.LEFT:
            case Gravity.RIGHT:
                return gravityHorizontal;
            default:
                // 默认值左对齐
                return Gravity.LEFT;
        }
    }

    /**
     * Sums measured width plus margins, counting negative margins as zero. For example, two views
     * 100 wide with margins 8 and -4 on each total 2 × (8 + 100 + 0) = 216.
     */
    private int getViewsWidth(List<View> outViews) {
        int count = outViews.size();
        int accountWidth = 0;
        for (int i = 0; i < count; i++) {
            View view = outViews.get(i);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            int lm = lp.leftMargin;
            int rm = lp.rightMargin;
            accountWidth += Math.max(0, lm) + view.getMeasuredWidth() + Math.max(0, rm);
        }
        return accountWidth;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        int left = paddingLeft;
        int right = width - paddingRight;
        // The navigation view is laid out first with no forced inset, so only its own leftMargin
        // separates it from the padding.
        boolean navigationVisible = isVisibleChild(navigationView);
        // 1.左侧图标控件布局
        if (navigationVisible) {
            left = layoutViewFromLeft(navigationView, left, right, false);
        }

        // 2.左侧文案控件布局
        if (isVisibleChild(titleView) && !titleCentered) {
            // The title gets at least contentInsetLeft only when no navigation view precedes it.
            left = layoutViewFromLeft(titleView, left, right, !navigationVisible);
        }

        // 3.右侧图标控件布局
        if (!menuViews.isEmpty()) {
            // 第一个可见的menu重置其右边距
            boolean outResetMargin = true;
            // Menus are laid out from the right in list order, and each one shrinks the right
            // limit for the next.
            for (int i = 0; i < menuViews.size(); i++) {
                if (isVisibleChild(menuViews.get(i))) {
                    if (outResetMargin) {
                        // Menu.resetMenuRightMargin is applied only to the first visible menu, the
                        // one nearest the right edge, before it is placed.
                        Menu.resetMenuRightMargin(menuViews.get(i));
                        outResetMargin = false;
                    }
                    right = layoutViewFromRight(menuViews.get(i), left, right, false);
                }
            }
        }

        // 4.默认布局空间left、right值，由contentInsetLeft/contentInsetRight可限定范围。
        left = Math.max(left, contentInsetLeft);
        // From here on left and right bound the span for ordinary children. For example, with no
        // navigation view and no title, left becomes contentInsetLeft even if paddingLeft is
        // smaller.
        right = Math.min(right, width - paddingRight - contentInsetRight);

        // 5.按gravity布局普通子视图
        collectViewsByGravity(gravityViews, Gravity.LEFT);
        int gravityLeftCount = gravityViews.size();
        for (int i = 0; i < gravityLeftCount; i++) {
            left = layoutViewFromLeft(gravityViews.get(i), left, right, false);
        }

        collectViewsByGravity(gravityViews, Gravity.RIGHT);
        int gravityRightCount = gravityViews.size();
        for (int i = 0; i < gravityRightCount; i++) {
            right = layoutViewFromRight(gravityViews.get(i), left, right, false);
        }

        collectViewsByGravity(gravityViews, Gravity.CENTER_HORIZONTAL);
        // 居中视图占用的总宽度
        int accountWidth = getViewsWidth(gravityViews);
        // 居中视图在容器内居中时的起始坐标
        final int accountLeft = paddingLeft + (width - paddingLeft - paddingRight) / 2 - accountWidth / 2;
        int actualRight = accountLeft + accountWidth;
        // If the left-hand content already reaches past the ideal start, left is kept as it is and
        // the group shifts right. Otherwise the group is centred, or pulled left by its overflow:
        // with right 600, left becomes 390 - 90 = 300.
        if (accountLeft >= left) {
            // 即控件可以正向居中显示
            if (actualRight > right) {
                // 即控件居中显示越界，需要向左挤压
                left = accountLeft - (actualRight - right);
            } else {
                // 即控件可以正常居中显示
                left = accountLeft;
            }
        }
        // Space from the centred group's start to the right limit. In the example above it is 600
        // - 300 = 300.
        centerTitleUsableWidth = right - left;

        // Laying out from the computed left keeps the centred group contiguous. Children past the
        // right limit are clipped by layoutViewFromLeft.
        for (int i = 0, count = gravityViews.size(); i < count; i++) {
            left = layoutViewFromLeft(gravityViews.get(i), left, right, false);
        }

        if (!centerMenuViews.isEmpty()) {
            for (int i = 0; i < centerMenuViews.size(); i++) {
                if (isVisibleChild(centerMenuViews.get(i))) {
                    // Centre menus continue from where the centred group ended, so they follow the
                    // title directly.
                    left = layoutViewFromLeft(centerMenuViews.get(i), left, right, false);
                }
            }
        }

        // 下一次onLayout将会重新收集，所以需要清空数据
        gravityViews.clear();

        if (titleCentered && centerTitleWidthCalculatedListener != null) {
            centerTitleWidthCalculatedListener.onCalculated(centerTitleUsableWidth);
        }
    }

    /**
     * 依次测量左侧图标、右侧菜单、居中标题后的菜单、左侧标题和其他普通子视图，
     * 高度在沉浸状态下额外加上状态栏高度。
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 1. 计算高度值时，measureHeight默认值为（沉浸布局）状态栏高度值。
        int measureHeight = statusBarHeight;
        // Worked totals: contentInsetLeft 39 and a navigation width of 120 give 120. Two menus of
        // 96 then add max(contentInsetRight, 192) = 192, so 312 is consumed before the title is
        // measured.
        int navigationWidth = 0;
        if (isVisibleChild(navigationView)) {
            // The navigation view is measured first with no width used, so it may take the full
            // available width.
            measureChildWithMargins(navigationView, widthMeasureSpec, 0, heightMeasureSpec, 0, maxButtonHeight);
            // 获取前图标控件宽度，含控件原生宽度值+与父容器间距值。
            navigationWidth = navigationView.getMeasuredWidth() + getHorizontalMargins(navigationView);
            measureHeight = Math.max(measureHeight, navigationView.getMeasuredHeight() + getVerticalMargins(navigationView));
        }
        // 2. 左侧占用宽度至少为contentInsetLeft
        int accountLeft = Math.max(contentInsetLeft, navigationWidth);
        // 右侧菜单占用宽度，至少为contentInsetRight
        int accountRight = 0;
        if (!menuViews.isEmpty()) {
            accountRight = 0;
            for (View view : menuViews) {
                if (isVisibleChild(view)) {
                    // Each menu is measured with only the left-side usage subtracted. Widths of
                    // earlier menus are not passed as used width.
                    measureChildWithMargins(view, widthMeasureSpec, accountLeft, heightMeasureSpec, 0, maxButtonHeight);
                    accountRight += view.getMeasuredWidth() + getHorizontalMargins(view);
                    measureHeight = Math.max(measureHeight, view.getMeasuredHeight() + getVerticalMargins(view));
                }
            }
        }
        // After this step accountLeft holds the total width consumed so far, not just the left
        // side. The right side counts at least contentInsetRight even with no menus.
        accountLeft += Math.max(contentInsetRight, accountRight);

        accountRight = 0;
        if (!centerMenuViews.isEmpty()) {
            for (View view : centerMenuViews) {
                if (isVisibleChild(view)) {
                    measureChildWithMargins(view, widthMeasureSpec, accountLeft, heightMeasureSpec, 0, maxButtonHeight);
                    accountRight += view.getMeasuredWidth() + getHorizontalMargins(view);
                    measureHeight = Math.max(measureHeight, view.getMeasuredHeight() + getVerticalMargins(view));
                }
            }
        }
        accountLeft += accountRight;

        // A left title is measured after the menus and navigation, so its width spec excludes
        // them. A centred title is measured later with the ordinary children.
        if (isVisibleChild(titleView) && !titleCentered) {
            // 测量左侧文案控件
            measureChildWithMargins(titleView, widthMeasureSpec, accountLeft, heightMeasureSpec, 0, maxButtonHeight);
            final int titleWidth = titleView.getMeasuredWidth() + getHorizontalMargins(titleView);
            final int titleHeight = titleView.getMeasuredHeight() + getVerticalMargins(titleView);
            accountLeft += titleWidth;
            measureHeight = Math.max(measureHeight, titleHeight);
        }

        int childCount = getChildCount();
        // 测量按layout_gravity布局的普通子视图
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // This skips menus added by addMenu, the navigation view and a left title, because
            // each of them was measured above. A centred title goes through here.
            if (((LayoutParams) child.getLayoutParams()).section != LayoutParams.TYPE_CHILD
                    || child == navigationView || (child == titleView && !titleCentered)) {
                continue;
            }
            if (!isVisibleChild(child)) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, accountLeft, heightMeasureSpec, 0, maxButtonHeight);
            accountLeft += child.getMeasuredWidth() + getHorizontalMargins(child);

            measureHeight = Math.max(measureHeight, child.getMeasuredHeight() + getVerticalMargins(child));
        }


        // The wanted width is the sum of every measured group plus horizontal padding. resolveSize
        // then limits it to an AT_MOST spec or replaces it with an EXACTLY spec.
        final int measureWidth = accountLeft + getPaddingLeft() + getPaddingRight();
        // 通过测量的宽度高度值和规则上给定的宽高默认值做限定。
        int measureHeightFull = measureHeight + getPaddingTop() + getPaddingBottom();
        int widthSize = resolveSize(Math.max(measureWidth, getSuggestedMinimumWidth()),
                widthMeasureSpec);
        int heightSize = resolveSize(Math.max(measureHeightFull, getSuggestedMinimumHeight()),
                heightMeasureSpec);
        // statusBarHeight is added after resolving. For example, an exact 144 px spec with a 72 px
        // strip gives 216 px. A collapsible bar with no visible measured content reports height 0.
        setMeasuredDimension(widthSize, isCollapsedEmpty() ? 0 : heightSize + statusBarHeight);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used when children are inflated from XML, so their gravity comes from the attributes.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only TitleBar.LayoutParams pass, which makes addView convert any other params and
        // guarantees the casts used in measure and layout.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // TitleBar params keep gravity and section. Other MarginLayoutParams keep only size and
        // margins, and plain params keep only size. Gravity 0 then resolves to left and centre
        // vertical.
        if (p instanceof LayoutParams) {
            LayoutParams source = (LayoutParams) p;
            LayoutParams lp = new LayoutParams((MarginLayoutParams) source);
            lp.gravity = source.gravity;
            lp.section = source.section;
            return lp;
        }
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p)
                : new LayoutParams(p);
    }

    /**
     * Returns true only when collapsing is enabled and no visible child has both a positive
     * measured width and height. It must run after the children are measured, as onMeasure does.
     */
    private boolean isCollapsedEmpty() {
        if (!collapsible) {
            return false;
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (isVisibleChild(child)) {
                if (child.getMeasuredWidth() > 0 && child.getMeasuredHeight() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 设置没有可见内容时是否折叠为0高度
     */
    public void setCollapsible(boolean collapsible) {
        // requestLayout makes the next measure pass apply or drop the zero-height collapse.
        this.collapsible = collapsible;
        requestLayout();
    }

    /**
     * Margin params plus section, which decides whether measure and layout treat the child by
     * gravity, and gravity, which is resolved separately along each axis.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /**
         * 普通子视图，按gravity参与布局
         */
        public static final int TYPE_CHILD = 0;
        /**
         * 右对齐的menuview
         */
        public static final int TYPE_MENU = 1;
        /**
         * @see #TYPE_CHILD
         * @see #TYPE_MENU
         */
        public int section;
        /**
         * 容器内布局方式，默认为无效值(0)
         */
        public int gravity;

        /**
         * 从xml属性读取布局参数，gravity取自{@link R.styleable#U0}的第一项
         */
        public LayoutParams(@NonNull Context c, @Nullable AttributeSet attrs) {
            // Gravity is read from the first entry of R.styleable.U0. When it is absent it stays
            // NO_GRAVITY, which resolves to left and centre vertical.
            super(c, attrs);
            section = TYPE_CHILD;
            gravity = Gravity.NO_GRAVITY;

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.U0);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        /**
         * The margins are also copied explicitly. Gravity and section stay at 0 unless the caller
         * sets them, as generateLayoutParams does.
         */
        public LayoutParams(MarginLayoutParams source) {
            super(source);

            copyMargins(source);
        }

        public void copyMargins(MarginLayoutParams source) {
            leftMargin = source.leftMargin;
            topMargin = source.topMargin;
            rightMargin = source.rightMargin;
            bottomMargin = source.bottomMargin;
        }

        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         *
         * @param width  the width, either {@link #WRAP_CONTENT},
         *               {@link #MATCH_PARENT}, or a fixed size in pixels
         * @param height the height, either {@link #WRAP_CONTENT},
         *               {@link #MATCH_PARENT}, or a fixed size in pixels
         */
        public LayoutParams(int width, int height) {
            // Default params used for new children put them left and centre vertically.
            super(width, height);
            this.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }

        /**
         * Only width and height come from the source. Margins, gravity and section stay 0.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Wrap-content width with match-parent height and the given gravity.
         */
        public LayoutParams(int gravity) {
            this(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }
    }


    /**
     * 是否沉浸，沉浸时顶部预留状态栏高度
     */
    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
        // The height comes from Util.getStatusBarHeight only while immersive. This method does not
        // request a layout, so the new offset applies at the next measure pass.
        this.statusBarHeight = immersive ? Util.getStatusBarHeight() : 0;
    }

    /**
     * 沉浸状态下在顶部绘制状态栏遮罩
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // The strip is drawn after the children so it covers anything drawn in the top
        // statusBarHeight pixels. It needs immersive mode, the cover flag and light status bar
        // mode.
        super.dispatchDraw(canvas);
        if (drawStatusCover && immersive && StatusBarHelper.isLightStatusBarMode()) {
            canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
        }
    }

    /**
     * 沉浸式情况下，手动控制是否绘制statusbar的cover（遮罩）部分
     */
    public void enableDrawStatusCover(boolean enable) {
        drawStatusCover = enable;
        invalidate();
    }

    @Override
    public void onThemeChanged(boolean immersiveModeOn) {
        // Refreshes the strip colour and the background from the theme helpers, then redraws.
        statusBarPaint.setColor(StatusBarHelper.getStatusBarColor());
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    /**
     * Creates a centred TextView as the navigation view only when none exists. Padding is taken
     * from the nav padding fields at creation. setTextSize(float) uses sp.
     */
    public void setNavigationText(Typeface typeface, String text, int size, int color) {
        if (navigationView == null) {
            navigationView = new TextView(getContext());
            LayoutParams layoutParams = generateDefaultLayoutParams();
            navigationView.setLayoutParams(layoutParams);
            ((TextView) navigationView).setGravity(Gravity.CENTER);
            navigationView.setPadding(navHorizontalPaddingLeft, navVerticalPaddingTop, navHorizontalPaddingRight, navVerticalPaddingBottom);
            if (!isChildOf(navigationView)) {
                addDefaultView(navigationView);
            }
        } else if (!isChildOf(navigationView)) {
            // An existing navigation view that was detached is re-added with the params it already
            // holds.
            addView(navigationView);
        }
        if (navigationView != null) {
            ((TextView) navigationView).setTypeface(typeface);
            ((TextView) navigationView).setText(text);
            ((TextView) navigationView).setTextColor(color);
            ((TextView) navigationView).setTextSize(size);
        }
    }

    public void setNavigationIconDefault() {
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.titlebar_navi_back_icon);
        setNavigationIcon(drawable);
    }

    public void setNavigationIcon(int resId) {
        // Keeps the drawable so that setColorFilter can also tint it directly.
        navigationIconDrawable = getContext().getResources().getDrawable(resId);
        setNavigationIcon(navigationIconDrawable);
    }

    /**
     * A null drawable detaches the navigation view but keeps the reference, so a later non-null
     * call re-adds the same view with its old params.
     */
    public void setNavigationIcon(Drawable drawable) {
        if (drawable != null) {
            if (navigationView == null) {
                navigationView = new ImageView(getContext());
                LayoutParams layoutParams = generateDefaultLayoutParams();
                // Gravity START has no vertical part, so the icon falls back to defaultGravity's
                // vertical centring.
                layoutParams.gravity = Gravity.START;
                navigationView.setLayoutParams(layoutParams);
                navigationView.setPadding(navHorizontalPaddingLeft, navVerticalPaddingTop, navHorizontalPaddingRight, navVerticalPaddingBottom);
                if (!isChildOf(navigationView)) {
                    addDefaultView(navigationView);
                }
            } else if (!isChildOf(navigationView)) {
                addView(navigationView);
            }
        } else if (navigationView != null && isChildOf(navigationView)) {
            removeView(navigationView);
        }
        if (navigationView != null) {
            ((ImageView) navigationView).setImageDrawable(drawable);
        }
    }

    public Drawable getNavigationIcon() {
        // Returns null when there is no navigation view or when it is a text navigation.
        if (navigationView != null && navigationView instanceof ImageView) {
            return ((ImageView) navigationView).getDrawable();
        }
        return null;
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        if (navigationView != null) {
            navigationView.setOnClickListener(listener);
            // A null listener also clears the background resource, removing any press feedback
            // drawn by the background.
            if (listener == null) {
                navigationView.setBackgroundResource(0);
            }
        }
    }

    public void setStatusBarColor(int color) {
        statusBarPaint.setColor(color);
    }

    public void addMenu(Menu menu) {
        if (menu != null) {
            // The bar's context is handed to the menu before its view is fetched and attached at
            // the right end.
            menu.setContextRef(getContext());
            addMenuToStart(menu);
        }
    }


    /**
     * 在居中标题之后添加menu，只在居中标题模式下有效
     */
    @VersionCode(11510)
    public void addMenuAfterCenterTitle(@NonNull Menu menu) {
        // Has an effect only after the title view was created through setTitleCenter. Called
        // earlier, the menu is silently dropped.
        if (!titleCentered) {
            return;
        }
        menu.setContextRef(getContext());
        addMenuToList(centerMenuViews, menu, LayoutParams.TYPE_CHILD);
    }

    @VersionCode(11510)
    public void setCenterTitleWidthCalculatedListener(OnCenterTitleUsableWidthCalculated listener) {
        this.centerTitleWidthCalculatedListener = listener;
    }

    public void setTitleColor(@ColorInt int color) {
        // The colour is stored so a title view created later uses it, and it is applied at once to
        // an existing one.
        mTitleTextColor = ColorStateList.valueOf(color);
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setTitleColor(ColorStateList color) {
        mTitleTextColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setNavHorizontalPadding(int paddingLeft, int paddingRight) {
        this.navHorizontalPaddingLeft = paddingLeft;
        this.navHorizontalPaddingRight = paddingRight;
    }

    public void setNavVerticalPadding(int paddingtop, int paddingBottom) {
        this.navVerticalPaddingTop = paddingtop;
        this.navVerticalPaddingBottom = paddingBottom;
    }

    public void setContentInsetRight(int contentInsetRight) {
        this.contentInsetRight = contentInsetRight;
    }

    /**
     * @param padding 标题控件左右两侧的padding值，单位为px，在标题控件创建时生效
     */
    public void setTitlePadding(int padding) {
        titlePadding = padding;
    }

    public void setTitleSize(float size) {
        if (titleView != null) {
            // Uses the dip unit, while a newly created title starts at DEFAULT_TEXT_SIZE in sp.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public void setFakeBoldText(boolean fakeBold) {
        if (titleView != null) {
            titleView.getPaint().setFakeBoldText(fakeBold);
        }
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setTitleCenter(int resId) {
        setTitleCenter(getContext().getText(resId));
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
            // As with the navigation view, a null listener clears the title's background.
            if (listener == null) {
                titleView.setBackgroundResource(0);
            }
        }
    }

    /**
     * Sets the listener while leaving the background untouched.
     */
    public void setTitleOnClickListenerWithoutWaterWave(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    private void setTitleInternal(CharSequence title, boolean center) {
        // An empty or null title detaches the title view but keeps the instance and its params.
        // The centre flag matters only when the view is first created, so setTitleCenter("A")
        // followed by setTitle("B") leaves the title centred.
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                final Context context = getContext();
                titleView = new TextView(context);
                titleView.setSingleLine();
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setPadding(titlePadding, 0, titlePadding, 0);
                if (mTitleTextColor != null) {
                    titleView.setTextColor(mTitleTextColor);
                }
                if (!isChildOf(titleView)) {
                    if (center) {
                        // 居中style
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        layoutParams.section = LayoutParams.TYPE_CHILD;
                        addView(titleView, layoutParams);
                    } else {
                        addDefaultView(titleView);
                    }
                }
                if (center) {
                    // Set only here, when the title view is created in centred mode. This class
                    // never sets it back to false.
                    titleCentered = true;
                }
            } else if (!isChildOf(titleView)) {
                addView(titleView);
            }
        } else {
            if (titleView != null && isChildOf(titleView)) {
                removeView(titleView);
            }
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        // The text is stored even when empty, so getTitle mirrors the last value passed in.
        this.title = title;
    }

    public void setTitle(CharSequence title) {
        setTitleInternal(title, false);
    }

    public void setTitleCenter(CharSequence title) {
        setTitleInternal(title, true);
    }

    public CharSequence getTitle() {
        return title;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * setColorFilter(@ColorInt int color)<p>
     * 伪【换肤】
     * @param color
     * <p>
     * Note:菜单使用的图标有很多，不仅仅局限于imageview，textview等，这个期望调用代码的实现者自行通过实现
     * {@link ITitlebarMenu}，来处理，在此就不做多层级判断。
     */
    public void setColorFilter(@ColorInt int color) {
        // Applies one colour to the stored navigation drawable, the navigation view, the title and
        // each menu view. A TextView menu gets a text colour, an ImageView menu a colour filter,
        // and an ITitlebarMenu handles the colour itself.
        if (navigationIconDrawable != null) {
            navigationIconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (navigationView != null && navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        }
        setTitleColor(color);
        if (navigationView != null) {
            if (navigationView instanceof ImageView) {
                ((ImageView) navigationView).setColorFilter(color);
            } else if (navigationView instanceof TextView) {
                ((TextView) navigationView).setTextColor(color);
            }
        }
        setTitleColor(color);
        if (getMenu() != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                View view = getMenu().get(i);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(color);
                } else if (view instanceof ITitlebarMenu) {
                    ((ITitlebarMenu) view).setColorFilter(color);
                }
            }
        }

    }

    /**
     * 是否存在显示中的菜单
     */
    public boolean isHasShownMenus() {
        for (View view : menuViews) {
            // Only VISIBLE attached menus count here. INVISIBLE ones still hold layout space but
            // are not reported as shown.
            if (isVisibleChild(view) && view.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public void removeMenu(Menu menu) {
        // The view is removed from both the list and the hierarchy. requestLayout runs even when
        // the menu was not found.
        if (menu != null && menuViews.contains(menu.getMenuView())) {
            menuViews.remove(menu.getMenuView());
            removeView(menu.getMenuView());
        }
        requestLayout();
    }

    public ArrayList<View> getMenu() {
        // Returns the live list, so changes made by a caller affect the next measure and layout.
        return menuViews;
    }

    /**
     * 获取当前标题左侧图标或文本控件
     * <p>
     * 可空性
     *
     * @return 控件
     */
    public View getNavigation() {
        // The same object as getNavigationView. It may be null before any navigation is set.
        return navigationView;
    }

    /**
     * 获取navigationView，可能是ImageView或TextView，使用前需判断类型
     *
     * @return navigationView
     */
    public View getNavigationView() {
        return navigationView;
    }


}
