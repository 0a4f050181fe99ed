/*
 * A ViewGroup that lays adapter-created children out in a fixed-column grid, giving each visible
 * child the same exact width. setAdapter builds all children at once and routes their clicks to
 * onItemClickListener. onMeasure sizes the children, adds up row heights and stores the scaled
 * columnSpacing. onLayout then uses that spacing to place each child by its index. In night mode,
 * dispatchDraw covers everything with a translucent black overlay.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.read.Config.ConfigMgr;

/*****************************************************
 * @description:自定义Grid 宽度按百分比分布
 */
public class CustomGridLayout extends ViewGroup {

    /**
     * With fewer children than this, onMeasure shares the width among the children alone; the
     * field itself changes only through setColumnNumber.
     */
    public int COLUMN_NUMBER = 3;
    /**
     * Spacing in units of a 1080-pixel-wide design; onMeasure scales it to the real width.
     */
    public int horizontalSpacing;
    /**
     * Written only by onMeasure, so onLayout relies on a measure pass having run first.
     */
    public int columnSpacing;  // 实际的间距

    /**
     * Gap between rows in pixels, used without scaling.
     */
    public int verticalSpacing;
    public Paint paint;
    public BaseAdapter adapter;
    /**
     * Running height of the current row during onMeasure, reset at the start of each pass.
     */
    public int rowMaxHeight;
    public OnItemClickListener onItemClickListener;

    public CustomGridLayout(Context context) {
        super(context);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Alpha is round(255 * 0.6) = 153, a 60 percent black overlay.
        paint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so it covers them; the night flag is read on every draw, so a
        // change shows once the view is next invalidated.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }

        int rowHeight = 0;
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            // 如果是GONE
            if (childView.getVisibility() == View.GONE) {
                continue;
            }

            // Cells come from the child index, counting GONE children, so later children keep
            // their positions. For example, with 3 columns index 4 goes to row 1, column 1.
            int rowIndex = i / COLUMN_NUMBER;
            int columnIndex = i % COLUMN_NUMBER;

            // 如果是每行第0个，需要保存本行高度，初始化下一行变量
            if (columnIndex == 0) {
                // rowHeight is still 0 at the first row, so that row starts at the top padding;
                // each later row adds the previous row's tallest child.
                paddingTop += rowHeight;
                rowHeight = 0; // 初始化下一行
            }

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            // 计算当前行的最大高度
            if (childHeight >= rowHeight) {
                rowHeight = childHeight;
            }

            // Columns step by child width plus columnSpacing; with width 226 and spacing 20,
            // column 2 starts at paddingLeft + 492.
            int childLeft = paddingLeft + (childWidth + columnSpacing) * columnIndex;
            // The row's top is shifted by one verticalSpacing for every earlier row.
            childView.layout(childLeft, paddingTop + verticalSpacing * rowIndex, childLeft + childWidth, paddingTop + childHeight + verticalSpacing * rowIndex);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measureWidth  = MeasureSpec.getSize(widthMeasureSpec); // The layout width
        int paddingLeft   = getPaddingLeft();
        int paddingTop    = getPaddingTop();
        int paddingRight  = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int preHeight     = paddingTop; // 已经占用的高度

        int columnNumber = Math.min(COLUMN_NUMBER, childCount);

        // Integer scaling from the 1080-wide design: horizontalSpacing 30 on a 720px view gives 30
        // * 720 / 1080 = 20px.
        columnSpacing = horizontalSpacing * measureWidth / 1080; // 转换实际间距px
        rowMaxHeight = 0;// 每行最大高度
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            // 注意 去除 宽度間距计算
            if (childView.getVisibility() != View.GONE) {
                // Width is (width - padding - gaps) / columns, truncated; for 720px, no padding, 3
                // columns and 20px spacing, that is (720 - 40) / 3 = 226. The parent's height spec
                // is passed through unchanged.
                childView.measure(MeasureSpec.makeMeasureSpec((measureWidth - paddingLeft - paddingRight - columnSpacing * (columnNumber - 1)) / columnNumber, MeasureSpec.EXACTLY), heightMeasureSpec);
                int childHeight = getChildAt(i).getMeasuredHeight();

                if (childHeight >= rowMaxHeight) {
                    rowMaxHeight = childHeight;
                }

                // A full row adds its tallest child plus one verticalSpacing.
                if ((i + 1) % columnNumber == 0) {
                    preHeight = preHeight + rowMaxHeight + verticalSpacing;
                    rowMaxHeight = 0;
                }

                // 当child为最后一行时,如果数量不满足列数，仍需要再计算最大高度
                if (childCount % columnNumber != 0 && i == childCount - 1) {
                    // A partial last row never meets the modulo check above, so its height is
                    // added here.
                    preHeight = preHeight + rowMaxHeight + verticalSpacing;
                }
            }
        }
        // The last row also added a verticalSpacing; subtracting it leaves the height as rows,
        // gaps between them and padding.
        setMeasuredDimension(measureWidth, preHeight + paddingBottom - verticalSpacing);
    }


    public void setAdapter(BaseAdapter adapter) {
        // Old children go first, so a null adapter leaves the grid empty.
        removeAllViews();
        this.adapter = adapter;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each view is created once with no convertView or parent; no data observer is
            // registered, so new adapter data needs another setAdapter call.
            final View child = adapter.getView(i, null, null);
            final int position = i;
            // child and position are captured per item, so each listener reports its own view and
            // index.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(child, position);
                }
            });
            // The MATCH_PARENT width has no effect, because onMeasure always gives children an
            // EXACTLY width.
            addView(child, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setColumnNumber(int i) {
        // Triggers a new layout pass only when the count actually changes.
        if (COLUMN_NUMBER != i) {
            COLUMN_NUMBER = i;
            requestLayout();
        }
    }

    /**
     * The value is stored in 1080-based units and scaled into columnSpacing during the next
     * measure.
     */
    public void setHSpacingPX(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        requestLayout();
    }

    public static OnItemClickListener getOnItemClickListener(CustomGridLayout v){
        // Static accessor with the same result as reading the field; a null v throws
        // NullPointerException.
        return v.onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
