/*
 * An image view whose measured height follows a width-to-height ratio, 456:190 by default. It
 * draws either through its MultiShapeView parent or, when default drawing is off, by stretching
 * the raw bitmap into dstRect. When the press mask is enabled, pressing tints both the bitmap
 * paint and the shape paint with the pressed-mask color.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.reject.VersionCode;

@VersionCode(20100)
public class AdapterImageView extends MultiShapeView {

    public int ratioWidth;// 图片显示区域宽高比
    public int ratioHeight;

    public boolean defaultDrawEnabled = true; // 使用原始绘图(非圆角,矩形)

    public boolean pressMaskEnabled; // 是否点击时有半透明蒙层

    private void setDefaultRatio() {
        ratioWidth = 456;
        ratioHeight = 190;
    }

    public AdapterImageView(Context context) {
        this(context, null);
    }

    public AdapterImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdapterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultRatio();

    }

    /**
     * @param pressMaskEnabled true 点击时有半透明蒙层 false（默认）点击时无半透明蒙层
     */
    public void setPressMaskEnabled(boolean pressMaskEnabled) {
        this.pressMaskEnabled = pressMaskEnabled;
    }

    public void setDefaultDrawEnabled(boolean defaultDrawEnabled) {
        this.defaultDrawEnabled = defaultDrawEnabled;
    }

    public void setRatio(int ratioWidth, int ratioHeight) {
        // A zero in either part falls back to the default ratio, which also keeps onMeasure from
        // dividing by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setDefaultRatio();
        } else {
            this.ratioWidth = ratioWidth;
            this.ratioHeight = ratioHeight;
        }
        requestLayout();
    }

    @Override
    public void release() {
        // Clears the bitmap before the parent release, so the non-default draw path has nothing
        // left to paint.
        bitmap = null;
        invalidate();
        super.release();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (defaultDrawEnabled)
            super.onDraw(canvas);
        else if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, dstRect, null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height comes from the width alone and the height spec is ignored; for example, width 912
        // at 456:190 gives 912*190/456 = 380, with integer division truncating.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = widthSize * ratioHeight
                / ratioWidth;
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // SRC_ATOP tints only pixels that are already drawn, so transparent areas stay clear. Any
        // other state removes both filters, so releasing the press drops the tint.
        if (pressMaskEnabled && pressed) {
            bitmapPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.common_pressed_mask),
                    PorterDuff.Mode.SRC_ATOP));
            shapePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.common_pressed_mask),
                    PorterDuff.Mode.SRC_ATOP));

        } else {
            bitmapPaint.setColorFilter(null);
            shapePaint.setColorFilter(null);
        }

        invalidate();
    }
}
