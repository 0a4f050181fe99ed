/*
 * Horizontal stepped slider: a track line with one tick bitmap per step, optional text labels
 * under the ticks, and a thumb bitmap that snaps to a step index. onMeasure works out the spacing
 * between ticks from the width, tick count and insets. Both onDraw and the touch mapping depend on
 * that spacing, so setStepCount (at least 2) and any labels must be set before layout. Touches go
 * through updateProgressFromX, which turns x into a step and reports changes through
 * progressListener while dragging and once more on release; touchMoveListener hears when a
 * horizontal drag starts and ends. refreshTheme swaps bitmaps and colors between night and day
 * reading mode.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;

import reader.listener.TouchResponseListener;

import java.util.ArrayList;

public class CustomSeekbar extends View {
    /**
     * 进度监听
     */
    public TouchResponseListener progressListener;
    /**
     * 触摸对外监听
     */
    public ITouchMoveListener touchMoveListener;
    /**
     * True once the finger has moved horizontally more than touchSlop since ACTION_DOWN; cleared
     * again on down, up and cancel.
     */
    public boolean isDragging;
    public final String TAG = "CustomSeekbar";
    /**
     * viewWidth and viewHeight are the measured size. height is the track band height, and the
     * track line runs through its vertical centre; onMeasure raises it to at least the thumb
     * height.
     */
    public int viewWidth, viewHeight, height;
    public int paddingStart, paddingEnd;
    public int lineColor;
    /**
     * Last step reported through onTouchMoveResponse or set by setProgress, used to suppress
     * repeat notifications for the same step.
     */
    public int notifiedProgress;
    public int downX = 0, downY = 0, upX = 0, upY = 0, moveX = 0, moveY = 0;
    /**
     * Replaced in the constructor by half the decoded thumb height.
     */
    public int thumbHalfHeight = 38;
    /**
     * 游标图片
     */
    public Bitmap thumbBitmap;
    /**
     * 刻度图片
     */
    public Bitmap scaleBitmap;
    /**
     * Decoded from the same resource as scaleBitmap; its width sets the stride between ticks and
     * the place of the last tick.
     */
    public Bitmap scaleBitmapRight;

    /**
     * 接近抓手
     **/
    public int touchSlop;
    public ArrayList<String> labels;
    public float density = 0;
    /**
     * Both offsets add to the height reserved for labels in onMeasure; labelOffsetX also shifts
     * the label text vertically in onDraw.
     */
    public int labelOffsetX;
    public int labelOffsetY;
    /**
     * 阶数
     */
    public int stepCount;
    /**
     * Gap in pixels between adjacent ticks, computed in onMeasure; the stride for ticks and thumb
     * is this plus the tick width.
     */
    public int stepSpacing = 0;
    /**
     * Current step index, from 0 to stepCount - 1; the constructor resets it to 0.
     */
    public int progress = 2;
    public int halfStepSpacing = 100;
    public Paint linePaint;
    public Paint textPaint;
    public Paint bitmapPaint;
    public Rect textBounds;
    public int leftInset;
    public int rightInset;
    public int textSize;
    public int textColor;
    public int labelGap;
    public int tickMargin;
    /**
     * Added to a vertical centre to get a baseline that centres the text on it; see the
     * constructor.
     */
    public int textBaselineOffset;

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int lineStrokeWidth = PluginRely.getDimen(R.dimen.dp_1);
        labelGap = PluginRely.getDimen(R.dimen.dp_7);
        progress = 0;
        paddingStart = getPaddingLeft();
        paddingEnd = getPaddingRight();
        textSize = PluginRely.getDimen(R.dimen.sp_10);
        tickMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineStrokeWidth);
        textPaint = new Paint(Paint.DITHER_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Half the font height minus its descent: with top -30 and bottom 8 this is 19 - 8 = 11,
        // so a baseline 11 px below a centre line centres the glyph box on that line.
        textBaselineOffset = (fm.bottom - fm.top) / 2 - fm.bottom;
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setAntiAlias(true);
        textBounds = new Rect();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // refreshTheme must run after textPaint exists, because it sets its color, and before the
        // next line, which needs the decoded thumb.
        refreshTheme();
        thumbHalfHeight = (thumbBitmap.getHeight()) / 2;
    }

    /**
     * Reads the night-mode flag on each call and reloads the thumb and tick bitmaps and the line
     * and text colors to match. lineColor is applied in onDraw. No new layout is requested here,
     * so changed bitmap sizes reach the spacing only on the next measure.
     */
    public void refreshTheme() {
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (isNight) {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_bar_thumb_dark_shadow);
            scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_scale_new_dark);
            scaleBitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_scale_new_dark);
            lineColor = PluginRely.getColor(R.color.nightReadIcon);
            textColor = PluginRely.getColor(R.color.nightReadMenuTextDisable);
        } else {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_bar_thumb_shadow);
            scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_scale_new);
            scaleBitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_scale_new);
            lineColor = PluginRely.getColor(R.color.common_divider_dark);
            textColor = PluginRely.getColor(R.color.common_text_disable);
        }
        textPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Sets the number of ticks and steps; onMeasure divides by stepCount - 1, so it needs at least
     * 2 before layout.
     */
    public CustomSeekbar setStepCount(int count) {
        stepCount = count;
        return this;
    }

    public void setOnTouchMoveListener(ITouchMoveListener listener) {
        touchMoveListener = listener;
    }

    /**
     * Moves the thumb without notifying; notifiedProgress is synced so the next touch reports only
     * when the step really changes.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        notifiedProgress = progress;
        invalidate();
    }

    /**
     * 设置进度改变监听
     *
     * @param progressListener
     */
    public void setProgressListener(TouchResponseListener progressListener) {
        this.progressListener = progressListener;
    }

    public CustomSeekbar setHeight(int height) {
        return setHeight(height, false);
    }

    /**
     * Sets the track band height; without requestLayout it applies on the next measure, where it
     * is raised to at least the thumb height.
     */
    public CustomSeekbar setHeight(int height, boolean isNeedRequest) {
        this.height = height;
        if (isNeedRequest) {
            requestLayout();
        }
        return this;
    }

    /**
     * 设置标签
     */
    public void setLabels(String[] labels, int labelOffsetX, int labelOffsetY) {
        // Copies the array into a new list, replacing any earlier labels; label i belongs under
        // tick i. labels must not be null.
        this.labels = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            this.labels.add(labels[i]);
        }
        this.labelOffsetX = labelOffsetX;
        this.labelOffsetY = labelOffsetY;
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        // Restores full opacity, then draws the track line in lineColor from half a thumb width in
        // from each edge, at the vertical centre of height.
        linePaint.setAlpha(255);
        linePaint.setColor(lineColor);
        canvas.drawLine(thumbBitmap.getWidth() / 2.0f, height / 2.0f, viewWidth - thumbBitmap.getWidth() / 2.0f, height / 2.0f, linePaint);
        for (int i = 0; i < stepCount; i++) {
            linePaint.setAlpha(255);
            // The last tick is pinned to the right end of the track instead of being placed by
            // stride, so the remainder lost in the integer spacing division never leaves it short
            // of the end. Other ticks sit at half a thumb width plus i times (stepSpacing + tick
            // width).
            if (i == stepCount - 1) {
                canvas.drawBitmap(scaleBitmap, viewWidth - scaleBitmapRight.getWidth() - thumbBitmap.getWidth() / 2.0f, (height - scaleBitmap.getHeight()) / 2.0f, linePaint);
            } else {
                canvas.drawBitmap(scaleBitmap, (thumbBitmap.getWidth() / 2.0f) + stepSpacing * i + scaleBitmapRight.getWidth() * i, (height / 2.0f) - (scaleBitmap.getHeight() / 2.0f), linePaint);
            }
            // If there are fewer labels than stepCount, the later ticks get no label; empty
            // strings are skipped as well.
            if (labels == null || labels.isEmpty() || labels.size() <= i) {
                continue;
            }
            String label = labels.get(i);
            if (!TextUtils.isEmpty(label)) {
                int y = height + thumbBitmap.getHeight();
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                // Each label is centred horizontally on its tick using the measured text width.
                // Its vertical position is height plus thumb height minus labelGap, halved, then
                // shifted by labelOffsetX, half the text height and the baseline offset.
                if (i == stepCount - 1) {
                    canvas.drawText(label, (viewWidth - scaleBitmapRight.getWidth() - thumbBitmap.getWidth() / 2.0f) + (scaleBitmapRight.getWidth() / 2.0f) - (textBounds.width() / 2.0f), ((y - labelGap) / 2.0f) + labelOffsetX + (textBounds.height() / 2.0f) + textBaselineOffset, textPaint);
                } else {
                    canvas.drawText(label, (thumbBitmap.getWidth() / 2.0f) + stepSpacing * i + scaleBitmapRight.getWidth() * i + (scaleBitmapRight.getWidth() / 2.0f) - (textBounds.width() / 2.0f), ((y - labelGap) / 2.0f) + labelOffsetX + (textBounds.height() / 2.0f) + textBaselineOffset, textPaint);
                }
            }
        }
        // The thumb's left edge is progress times the stride, and it is vertically centred in
        // height; spacing 206, tick width 20 and progress 2 give x = 452.
        canvas.drawBitmap(thumbBitmap, stepSpacing * progress + progress * scaleBitmapRight.getWidth(), (height - thumbBitmap.getHeight()) / 2.0f, bitmapPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // This local height shadows the field; this.height below is the track band height.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = width;
        density = Math.max(viewWidth / 1080, height / 1920);
        //文本高度
        String label = null;
        // Only the first non-empty label is measured, and its height stands for all labels. If
        // there is none, textBounds keeps its last value, which starts as an empty rect of height
        // 0.
        if (labels != null && !labels.isEmpty()) {
            for (String s : labels) {
                if (!TextUtils.isEmpty(s)) {
                    label = s;
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(label)) {
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        }
        int max = Math.max(this.height, thumbBitmap.getHeight());
        this.height = max;

        //label可以展示完全
        if (max > (max / 2 + textBounds.height() + labelOffsetY + labelOffsetX)) {
            viewHeight = max;
        } else {
            viewHeight = (max / 2 + textBounds.height() + labelOffsetY + labelOffsetX) * 2;
        }
        setMeasuredDimension(viewWidth, viewHeight);
        // Each inset is the larger of its padding and half the thumb width, so a thumb at either
        // end fits.
        if (paddingStart <= thumbBitmap.getWidth() / 2) {
            leftInset = thumbBitmap.getWidth() / 2;
        } else {
            leftInset = paddingStart;
        }
        if (paddingEnd <= thumbBitmap.getWidth() / 2) {
            rightInset = thumbBitmap.getWidth() / 2;
        } else {
            rightInset = paddingEnd;
        }
        // The width left after all ticks and both insets is shared among the stepCount - 1 gaps:
        // width 1000, 5 ticks of 20 px and insets of 38 give (1000 - 100 - 76) / 4 = 206, and half
        // of that is 103.
        stepSpacing = (viewWidth - stepCount * scaleBitmap.getWidth() - leftInset - rightInset) / (stepCount - 1);
        halfStepSpacing = stepSpacing / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method returns true below, so the view consumes the whole gesture and keeps
        // receiving move and up events.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // A tap moves the thumb to the nearest step at once, before any drag.
                updateProgressFromX(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                boolean slop = false;
                // Crossing the slop horizontally marks the start of a drag; the listener hears
                // about it only on that first crossing, not on every move.
                if (!isDragging && Math.abs(moveX - downX) > touchSlop) {
                    isDragging = true;
                    slop = true;
                }
                if (slop && touchMoveListener != null) {
                    touchMoveListener.onTouchMoveListener(true, 2);
                }
                updateProgressFromX(moveX, moveY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                upX = (int) event.getX();
                upY = (int) event.getY();
                // The release position sets the final step. onTouchResponse then fires with that
                // step even if it did not change, followed by the drag-ended callback.
                updateProgressFromX(upX, upY);
                if (progressListener != null) {
                    progressListener.onTouchResponse(progress);
                }
                isDragging = false;
                if (touchMoveListener != null) {
                    touchMoveListener.onTouchMoveListener(false, 2);
                }
                break;
        }

        return true;
    }

    /**
     * y is unused. Example with leftInset 30, spacing 210 and ticks 20 px wide (stride 230): x = 400
     * gives diff 370, 370 / 230 = 1 with remainder 140 ≥ 115, so step 2. x = 200 gives step 1
     * through the minimum below. x = 100 gives step 0.
     */
    private void updateProgressFromX(int x, int y) {
        // An x within half a spacing of the right end (measured with leftInset) snaps to the last
        // step; an x at or left of half a spacing past leftInset snaps to 0.
        if (x >= viewWidth - leftInset - stepSpacing / 2) {
            progress = stepCount - 1;
        } else if (x > leftInset + stepSpacing / 2) {
            int diffValue = x - leftInset;
            int stride = stepSpacing + scaleBitmap.getWidth();
            progress = diffValue / stride;
            if (progress == 0) {
                progress = 1;
            } else if (diffValue % stride >= stride / 2) {
                progress += 1;
            }
        } else {
            progress = 0;
        }
        notifyProgressChanged();
        invalidate();
    }

    /**
     * Fires onTouchMoveResponse only when the step differs from the last one reported or set.
     */
    private void notifyProgressChanged() {
        if (progressListener != null && notifiedProgress != progress) {
            progressListener.onTouchMoveResponse(progress);
            notifiedProgress = progress;
        }
    }
}
