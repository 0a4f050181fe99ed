/*
 * A vertical strip of text labels drawn centered as one block and mapped back from touch
 * positions. setItems or setItemsArray measure every label to fill totalItemHeight and
 * itemAverageHeight. onDraw and getTouchedItem both center the block with (getHeight() -
 * totalItemHeight) / 2, so drawing and hit testing agree. Touches report the label under the
 * finger to an OnLetterSelectListener on down, move and up.
 */
package com.torbedor.iReader.account.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

/**
 * 右侧可点击滑动的字母索引View
 */
public class SideBar extends View {

    public OnLetterSelectListener listener;
    public String[] items;
    public float touchX, touchY;

    // 保存所有Item总高度
    public int totalItemHeight;
    // 某一个Item的平均高度
    public float itemAverageHeight;
    // 某个Item的尺寸
    public Rect textBounds;
    public Paint paint;

    public int paddingStart;
    public int paddingEnd;
    // 每个Item之间的距离
    public int itemSpacing;

    public SideBar(Context context) {
        super(context);
        initPaint(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }


    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }


    private void initPaint(Context context) {
        textBounds = new Rect();
        paint = new Paint();
        paint.setColor(PluginRely.getColor(R.color.common_text_secondary));
        paint.setTextSize(PluginRely.getDimen(R.dimen.sp_9));
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);

        itemSpacing = PluginRely.getDimen(R.dimen.dp_5);
    }

    public void setItems(List<String> items) {
        // Null or empty input is ignored, so any earlier items and heights stay in place.
        if (items == null || items.isEmpty()) return;
        // Copies into a fresh array, so later changes to the caller's list do not reach the bar.
        this.items = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            this.items[i] = items.get(i);
        }
        totalItemHeight = 0;
        // 计算总Item高度和平均高度
        for (int i = 0; i < this.items.length; i++) {
            String item = this.items[i];
            paint.getTextBounds(item, 0, item.length(), textBounds);
            totalItemHeight += textBounds.height() + itemSpacing;
        }
        // totalItemHeight is an int, so this division truncates before assigning to the float; for
        // example, slots of 12, 12 and 13 pixels give 37 / 3 = 12.0.
        itemAverageHeight = totalItemHeight / this.items.length;
        invalidate();
    }

    public void setItemsArray(String[] items) {
        if (items == null || items.length == 0) return;
        // Keeps the caller's array itself, unlike setItems, so later edits to that array show up
        // on the next draw.
        this.items = items;
        totalItemHeight = 0;
        // 计算总Item高度和平均高度
        for (int i = 0; i < this.items.length; i++) {
            String item = this.items[i];
            paint.getTextBounds(item, 0, item.length(), textBounds);
            totalItemHeight += textBounds.height() + itemSpacing;
        }
        itemAverageHeight = totalItemHeight / this.items.length;
        invalidate();
    }

    public void setOnLetterSelectListener(OnLetterSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawItems(canvas);
    }

    private void drawItems(Canvas canvas) {
        if (items == null || items.length == 0) return;
        // 保存测量的Item绘制的起始Y轴
        int startDrawLocation = (getHeight() - totalItemHeight) / 2;
        // Each label's baseline sits at the middle of its slot; 12-pixel slots starting at y=100
        // put baselines at 106, 118 and so on.
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // 测量Item尺寸
            paint.getTextBounds(item, 0, item.length(), textBounds);
            // 绘制Item
            canvas.drawText(item, (getWidth() - textBounds.width()) / 2f, startDrawLocation + (itemSpacing + textBounds.height()) / 2f, paint);
            startDrawLocation += itemSpacing + textBounds.height();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                // Down and move are reported only for touchX above 0. Up is always reported,
                // possibly with null.
                if (listener != null && touchX > 0) {
                    listener.onTouchDown(getTouchedItem());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                if (listener != null && touchX > 0) {
                    listener.onTouchMove(getTouchedItem());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only Y is refreshed on up, because hit testing ignores X.
                touchY = event.getY();
                if (listener != null) {
                    listener.onTouchUp(getTouchedItem());
                }
                break;
            // Other actions, including ACTION_CANCEL, go to View's default handling, so listeners
            // get no up callback in those cases.
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    private String getTouchedItem() {
        int startDrawLocation = (getHeight() - totalItemHeight) / 2;
        // Divides the offset from the block top by the average slot height; with height 400, total
        // 120 and average 12, the top is 140, so y=170 gives 30 / 12, truncated to 2.
        int index = (int) ((int) (touchY - startDrawLocation) / itemAverageHeight);

        // Negative indexes and indexes past the last label return null, and so does any touch
        // before items are set.
        if (items != null && index >= 0 && index < items.length) {
            return items[index];
        }

        return null;
    }

    /**
     * Each callback receives the touched label, or null when the touch maps outside the labels.
     */
    public interface OnLetterSelectListener {
        void onTouchDown(String letter);

        void onTouchUp(String letter);

        void onTouchMove(String letter);
    }
}
