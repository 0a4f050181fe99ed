/*
 * Horizontal tab strip that lays out equal-width text tabs and draws an optional bottom divider
 * and a sliding selection indicator over them. buildTab creates one TextView child per string
 * resource using the current text size and colors, so the size and color setters must run before
 * it to take effect. setIndexSelected recolors the old and new tabs. setOnTabClickedListener wires
 * clicks on tabs that already exist, and updateSelectDive moves the indicator between tabs. Tab
 * colors switch to night values if ConfigMgr reports night mode at construction.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

public class ZYTabView extends FrameLayout {

    /**
     * 点击事件，index为点击的tab索引 从0开始
     *
     */
    public interface OnHeadTabClickedListener {
        void onTabClicked(int index, View view);
    }

    /**
     * buildTab reads this value, so it decides which tab starts in selectedTabColor.
     */
    public int selectedIndex = 0;
    public int tabCount = 0;
    public TextView[] tabViews;
    public float tabTextSize = 15;
    public int   unselectedTabColor  = APP.getResources().getColor(R.color.color_common_text_primary);
    /**
     * initColors may replace both tab colors with fixed night resources.
     */
    public int   selectedTabColor    = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
    /**
     * 0 means no divider line is drawn.
     */
    public int   divColor            = 0;
    /**
     * Divider thickness in pixels, measured up from the bottom edge.
     */
    public int   divLength           = 1;
    /**
     * Indicator width in pixels; the bar is centered on a tab, so it can be wider or narrower than
     * the tab.
     */
    public int   selectDivWidth      = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);
    public Paint dividerPaint;
    public Paint selectPaint;
    public OnHeadTabClickedListener tabClickListener;

    // currentPosition从0到tabCount
    // positionOffset从0到1
    public int   indicatorHeight = Util.dipToPixel(APP.getAppContext(), 2);
    public int   currentPosition = 0;
    /**
     * Starts at 0, so before the first updateSelectDive the indicator is drawn under tab 0.
     */
    public float positionOffset = 0;
    public RectF indicatorRect = new RectF();
    public TabIndicationInterpolator indicationInterpolator = new TabIndicationInterpolator.SmartIndicationInterpolator();

    public boolean  showUnderline = true;

    public ZYTabView(Context context) {
        super(context);
        initColors(context);
    }

    public ZYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors(context);
    }

    public ZYTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors(context);
    }

    private void initColors(Context context) {
        // The night flag is read only here, so later mode changes do not recolor the tabs by
        // themselves.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            unselectedTabColor = APP.getResources().getColor(R.color.nightReadMenuText);
            selectedTabColor = APP.getResources().getColor(R.color.nightColorTextAccent);
        }
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(selectedTabColor);
    }

    /**
     * Null or empty input returns without building anything. Size and colors are read during this
     * call, so later setter calls do not restyle tabs already built.
     */
    public void buildTab(int[] tabLabelStrIds) {
        if(tabLabelStrIds==null||tabLabelStrIds.length==0){
            return;
        }
        tabCount = tabLabelStrIds.length;
        tabViews = new TextView[tabCount];

        Context context = getContext();
        FrameLayout.LayoutParams lp;

        for (int index = 0; index < tabCount; ++index) {
            tabViews[index] = new TextView(context);
            tabViews[index].setText(tabLabelStrIds[index]);
            tabViews[index].setTextSize(tabTextSize);
            if (selectedIndex == index) {
                tabViews[index].setTextColor(selectedTabColor);
            } else {
                tabViews[index].setTextColor(unselectedTabColor);
            }
            // Labels wider than six ems are cut in the middle with an ellipsis.
            tabViews[index].setMaxEms(6);
            tabViews[index].setSingleLine();
            tabViews[index].setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tabViews[index].setGravity(Gravity.CENTER);
            tabViews[index].setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(tabViews[index], lp);
        }
    }

    /**
     * The value is only stored and applies to tabs built afterwards.
     */
    public void setTabTextSize(int sizeSp) {
        tabTextSize = sizeSp;
    }

    public void setUnSelectedTabColor(int unSelectedColor) {
        unselectedTabColor = unSelectedColor;

    }

    public void setSelectedTabColor(int selectedColor) {

        selectedTabColor = selectedColor;

    }

    public void setDivColor(int divColor) {
        this.divColor = divColor;
        // A zero color leaves dividerPaint as it was; dispatchDraw then skips the divider.
        if (divColor != 0) {
            dividerPaint = new Paint();
            dividerPaint.setColor(divColor);
        }
    }

    public void setDivLenght(int divLength) {
        this.divLength = divLength;
    }

    /**
     * Requires buildTab to have run and index to be within 0..tabCount-1; selecting the current
     * index again does nothing.
     */
    public void setIndexSelected(int index) {

        if (selectedIndex == index) {
            return;
        }
        tabViews[selectedIndex].setTextColor(unselectedTabColor);
        selectedIndex = index;
        tabViews[selectedIndex].setTextColor(selectedTabColor);
    }

    /**
     * Call this after buildTab: only existing tabs get click handlers. Each tab's index is kept in
     * a view tag and read back on click.
     */
    public void setOnTabClickedListener(OnHeadTabClickedListener listener) {
        tabClickListener = listener;

        if (tabViews != null) {
            for (int index = 0; index < tabCount; ++index) {
                tabViews[index].setTag(R.id.tag_key,Integer.valueOf(index));
                tabViews[index].setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selectItem = (Integer) v.getTag(R.id.tag_key);
                        if(tabClickListener != null){
                            tabClickListener.onTabClicked(selectItem, v);
                        }
                    }
                });
            }
        }

    }

    public void setSelectDivWith(int selectDivWith) {
        this.selectDivWidth = selectDivWith;
    }

    public void setSelectPaintColor(int color) {
        selectPaint.setColor(color);
    }

    /**
     * Children are drawn first, so the divider and the indicator appear on top of them.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(!showUnderline){
            return;
        }
        // draw line
        if (divColor != 0) {
            // The paint is created here when divColor was assigned directly rather than through
            // setDivColor.
            if (dividerPaint == null) {
                dividerPaint = new Paint();
                dividerPaint.setColor(divColor);
            }
            canvas.drawRect(0, getMeasuredHeight() - divLength, getWidth(),
                            getMeasuredHeight(), dividerPaint);
        }

        // draw indicator line
        final View currentTab = getChildAt(currentPosition);
        // Centers the indicator under the tab. For example, with tab left 0, width 100 and
        // selectDivWidth 40, left is 0 - (40 - 100) / 2 = 30, so the bar spans 30 to 70.
        int left = currentTab.getLeft() - (selectDivWidth - currentTab.getWidth()) / 2;

        // Between tabs, the left edge moves toward the next tab's centered position. With the next
        // tab at left 100 (so right is 130) and positionOffset 0.5, left becomes 30 + 0.5 × 100 =
        // 80; on the last tab no interpolation happens.
        if (currentPosition < getChildCount() - 1) {
            final View nextTab = getChildAt(currentPosition + 1);
            int right = nextTab.getLeft() - (selectDivWidth - nextTab.getWidth()) / 2;
            left = (int)(left + (positionOffset * (right - left)));
        }
        indicatorRect.set(left, getMeasuredHeight() - indicatorHeight,
                left + selectDivWidth, getMeasuredHeight());

        canvas.drawRoundRect(indicatorRect, 3, 3, selectPaint);
    }

    /**
     * Splits the measured width evenly by integer division; for example, 300 px over 3 tabs gives
     * columns 0–100, 100–200 and 200–300. Each tab's top is centered vertically, but its bottom is
     * the full height. This relies on buildTab having run with at least one tab.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth() / tabCount;
        int rightWidth = 0;
        int leftWidth = 0;
        for (int index = 0; index < tabCount; ++index) {
            tabViews[index].layout(leftWidth, (height - tabViews[index].getMeasuredHeight()) / 2,
                                   (rightWidth = leftWidth + width), height);

            leftWidth = rightWidth;
        }
    }

    /**
     * 更新底部线的位置
     */
    public void updateSelectDive(int position, float positionOffset) {
        // The position must be a valid child index, because dispatchDraw reads
        // getChildAt(position).
        this.currentPosition = position;
        this.positionOffset = positionOffset;

        //绘制指示器
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Turning this off hides both the divider and the indicator; no invalidate is made here, so
     * the change shows on the next redraw.
     */
    public void setShowUnderline(boolean showUnderline) {
        this.showUnderline = showUnderline;
    }
}
