/*
 * Draws a circular progress ring: a full background circle, then a round-capped arc from the top
 * whose sweep is progress divided by maxProgress. A status icon is drawn in the centre. Callers
 * set colours, stroke widths, radius and max through the setters, then push values with
 * setProgress. Those values drive both measuring and drawing.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReaderFree.R;

public class ProgressView extends View {

    public Paint bgPaint;//底部画笔
    public Paint progressPaint;//进度条
    public RectF arcRect;//圆弧边界
    public int bgColor;//底部画笔颜色
    public int progressColor;//进度条画笔颜色
    public float radius;//外环半径

    public float bgStrokeWidth;//底部画笔宽度
    public float progressStrokeWidth;//进度条画笔宽度
    public int maxProgress;//最大进度值
    public float progress;//当前值
    public Bitmap downloadingBitmap;
    public Bitmap waitingBitmap;

    public int imageType = -1;//显示哪张图

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The paints take their colour and stroke width from fields that are still 0 at this point.
     * setColors and setStrokeWidths supply the real values later.
     */
    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //初始化画笔
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(bgStrokeWidth);
        bgPaint.setAntiAlias(true);
        //初始化进度画笔
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);
        arcRect = new RectF();

        // Each drawable is cast to BitmapDrawable. If getDrawable returns null, the matching
        // bitmap field stays null.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_downloading_voice);
        if (bitmapDrawable != null)
            downloadingBitmap = bitmapDrawable.getBitmap();
        BitmapDrawable waitBit = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_wait_voice);
        if (waitBit != null)
            waitingBitmap = waitBit.getBitmap();
    }

    public void setMax(int max) {
        maxProgress = max;
    }

    public void setProgress(float value) {
        // The value is clamped only from above. With max 100, setProgress(130) stores 100.
        // postInvalidate lets this be called off the UI thread.
        progress = value > maxProgress ? maxProgress : value;
        postInvalidate();
    }

    /***
     * 设置底部画笔颜色
     * @param bgColor 底部画笔颜色
     * @param proColor 进度画笔颜色
     */
    public ProgressView setColors(int bgColor, int proColor) {
        this.bgColor = bgColor;
        this.progressColor = proColor;
        bgPaint.setColor(bgColor);
        progressPaint.setColor(proColor);
        postInvalidate();
        return this;
    }

    /***
     * 设置底部画笔宽度，进度画笔宽度
     * @param bgWidth 底部画笔宽度
     * @param proWidth 进度画笔宽度
     */
    public ProgressView setStrokeWidths(float bgWidth, float proWidth) {
        this.bgStrokeWidth = bgWidth;
        this.progressStrokeWidth = proWidth;
        progressPaint.setStrokeWidth(proWidth);
        bgPaint.setStrokeWidth(bgWidth);
        return this;
    }

    /***
     * 设置圆环半径
     * @param radius
     */
    public ProgressView setRadius(float radius) {
        // Requests neither layout nor redraw. The new radius takes effect at the next measure and
        // draw.
        this.radius = radius;
        return this;
    }

    public void setImageType(int img) {
        imageType = img;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //设置宽度
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // Without an exact spec the size is the diameter plus the thicker stroke, so half a
            // stroke fits on each side. With radius 20 and strokes 4 and 6, the width is 46.
            width = (int) (radius * 2 + Math.max(bgStrokeWidth, progressStrokeWidth));
        }
        //设置高度
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            height = (int) (radius * 2 + Math.max(bgStrokeWidth, progressStrokeWidth));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width is used as both centre x and centre y. The ring is therefore centred only
        // when the view is square, which onMeasure ensures when neither spec is exact.
        int realWidth = getWidth() / 2;
        canvas.drawCircle(realWidth, realWidth, radius, bgPaint);
        arcRect.set(realWidth - radius, realWidth - radius, realWidth + radius, realWidth + radius);
        // The arc starts at 270° (the top) and sweeps clockwise. Progress 25 of 100 gives a sweep
        // of 90°.
        canvas.drawArc(arcRect,
                270,
                360f * (progress / (float) maxProgress),
                false,
                progressPaint); // 画圆弧，第二个参数是角度，第三个参数是多少度，第四个参数是否使用中心
        // imageType 1 draws the downloading icon. Any other value, including the default -1, draws
        // the waiting icon. Both are centred using the real width and height.
        if (imageType == 1) {
            canvas.drawBitmap(downloadingBitmap, (getWidth() - downloadingBitmap.getWidth()) / 2, (getHeight() - downloadingBitmap.getHeight()) / 2, bgPaint);
        } else {
            canvas.drawBitmap(waitingBitmap, (getWidth() - waitingBitmap.getWidth()) / 2, (getHeight() - waitingBitmap.getHeight()) / 2, bgPaint);
        }
    }
}
