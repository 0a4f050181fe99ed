/*
 * Lays out adapter views in a grid. setAdapter adds one child per adapter item at once; onMeasure
 * then picks the column count from the last child's width, derives the column gap from gapBase,
 * measures every child at an exact width and totals the row heights. onLayout places children row
 * by row from those measured sizes, so it relies on onMeasure having run. Column count, gap and
 * row spacing are shared fields written by onMeasure or the setters and read by onLayout.
 */
package com.torbedor.iReader.batch.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.tools.Util;

public class ChapterLayout extends ViewGroup {

    public int rowSpacing;
    public int gapBase;
    /**
     * 列间距，在onMeasure中按 size * gapBase / 1080 计算
     */
    public int horizontalGap;
    public int rowHeight;
    public BaseAdapter adapter;

    public int defaultItemWidth;
    public int minGap;
    public int itemMinWidth;
    public int columnCount = 3;

    public ChapterLayout(Context context) {
       super(context);
       init(context);
    }

    public ChapterLayout(Context context,AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public ChapterLayout(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChapterLayout(Context context, AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        defaultItemWidth = Util.dipToPixel(66);
        minGap = Util.dipToPixel(12);
        itemMinWidth = Util.dipToPixel(64);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter){
        // Old children are removed first, so a null adapter leaves the layout empty.
        removeAllViews();
        this.adapter = adapter;
        if (this.adapter == null){
            return;
        }

        int count = adapter.getCount();
        for (int i = 0;i < count;i++){
            // No convertView or parent is passed, so the adapter builds each item's view on its
            // own; all items become children immediately.
            View view = adapter.getView(i,null,null);
            addView(view,i,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        }
    }

    public void setColumnCount(int count){
        // onMeasure recomputes columnCount on every pass, so a value set here lasts only until the
        // next measure.
        if (columnCount != count){
            columnCount = count;
            requestLayout();
        }
    }

    public void setGapBase(int gapBase){
        this.gapBase = gapBase;
        requestLayout();
    }

    //动态设置行间距
    public void setRowSpacing(int rowSpacing){
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0){
            return;
        }
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int maxHeight = 0;//记录最高item的高度
        int childCount = getChildCount();
        for (int i = 0;i < childCount;i++){
            View child = getChildAt(i);
            if (child.getVisibility() != GONE){
                // Row and column come from the child index, so a GONE child still holds its cell
                // and leaves it empty.
                int row = i / columnCount;
                int column = i % columnCount;

                if (column == 0){
                    // Starting a new row moves down by the tallest child of the previous row;
                    // rowSpacing * row adds the gaps between rows.
                    paddingTop += maxHeight;
                    maxHeight = 0;
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (childHeight >= maxHeight){
                    maxHeight = childHeight;
                }

                // Each child uses its own measured width, which onMeasure made equal across
                // children, so x is column * (width + gap) past the left padding.
                int left = paddingLeft + column *childWidth + column * horizontalGap;
                int top = paddingTop + rowSpacing * row;
                int right = left + childWidth;
                int bottom = top + childHeight;
                child.layout(left,top,right,bottom);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        if (getChildCount() == 0){
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            return ;
        }
        int size = MeasureSpec.getSize(widthMeasureSpec);//当前view的宽度
        //计算padding边距
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        View lastChild = getChildAt(getChildCount()-1);
        measureChild(lastChild,widthMeasureSpec,heightMeasureSpec);
        int lastChildWidth = lastChild.getMeasuredWidth();
        // The last child is measured with the parent's specs only to choose the column count:
        // wider than 64dp gives 4 columns, otherwise 5, then capped at the number of children.
        if (lastChildWidth > itemMinWidth){
            columnCount = 4;
        }else {
            columnCount = 5;
        }
        int count = getChildCount();
        if (count < columnCount) {
            columnCount = count;
        }

        // Gap scales with width against a 1080 base; e.g. size 1080 and gapBase 30 give 30px, and
        // the default gapBase of 0 gives no gap.
        horizontalGap = size * gapBase / 1080;

        rowHeight = 0;//记录当前行最高的View的高度
        int totalHeight = 0;//累加每一行的最高View的高度


        for (int i = 0;i < count;i++){
            View child = getChildAt(i);
            if (child.getVisibility() != GONE){

                // With fewer than four children each gets the fixed 66dp width; otherwise the
                // width left after padding and gaps is split evenly, e.g. (1080 - 3 * 30) / 4 =
                // 247px for four columns.
                if (count < 4){
                    child.measure(MeasureSpec.makeMeasureSpec(defaultItemWidth,
                            MeasureSpec.EXACTLY),heightMeasureSpec);
                }else {
                    child.measure(MeasureSpec.makeMeasureSpec((size - paddingLeft - paddingRight
                                    - horizontalGap * (columnCount-1))/columnCount,
                            MeasureSpec.EXACTLY),heightMeasureSpec);
                }

                int childHeight = getChildAt(i).getMeasuredHeight();
                if (childHeight >= rowHeight){
                    rowHeight = childHeight;
                }
                // A full row adds its tallest height plus rowSpacing; a partial last row is added
                // by the check below.
                if ((i+1) % columnCount == 0){
                    totalHeight += rowHeight + rowSpacing;
                    rowHeight = 0;
                }

                if (count % columnCount != 0 && i == count-1 ){
                    totalHeight += rowHeight + rowSpacing;
                }
            }
        }
        // Each row added a trailing rowSpacing, so one is taken off: 10 children in 4 columns of
        // height h and spacing s give 3h + 3s - s = 3h + 2s.
        setMeasuredDimension(size,paddingTop + paddingBottom + totalHeight-rowSpacing);
    }
}
