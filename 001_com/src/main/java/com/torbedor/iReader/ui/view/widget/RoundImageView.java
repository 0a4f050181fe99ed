/*
 * Shows the current drawable stretched over the whole view and clipped to a rounded rectangle,
 * with an optional stroked border. Each time the image changes, updateShader turns the drawable
 * into a bitmap wrapped in a clamped BitmapShader. onDraw then scales that shader to the view
 * size, fills a rounded rect with it and draws the border on top.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.reject.VersionCode;

public class RoundImageView extends ImageView {

    public Bitmap bitmap;
    public Paint paint;
    public BitmapShader shader;
    public Matrix matrix;
    public RectF rect;
    public PaintFlagsDrawFilter drawFilter;

    public float radius;
    public Paint borderPaint;

    public RoundImageView(Context context) {
        super(context);
        initDrawing();
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDrawing();
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawing();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrawing();
    }

    private void initDrawing() {
        matrix = new Matrix();
        rect = new RectF();
        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  // 抗锯齿效果
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private void updateShader() {
        // Cleared first so a null drawable, or one without a positive intrinsic size such as a
        // plain color, leaves only the border to draw.
        bitmap = null;
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        int bWidth = drawable.getIntrinsicWidth();
        int bHeight = drawable.getIntrinsicHeight();

        if (bWidth > 0 && bHeight > 0) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else {
                // Other drawable types are rasterized once at their intrinsic size, so later
                // changes inside the drawable are not picked up.
                bitmap = Bitmap.createBitmap(bWidth, bHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, bWidth, bHeight);
                drawable.draw(canvas);
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
        }
    }

    /*
     *   图像按控件尺寸缩放后绘制圆角
     */
    @Override
    public void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (bitmap == null) {
            drawBorder(canvas);
            return;
        }
        canvas.setDrawFilter(drawFilter);
        // Width and height scale independently, so aspect ratio, scaleType and padding are not
        // applied; a 200x100 bitmap in a 100x100 view gets scaleX 0.5 and scaleY 1.
        float scaleY = (float) getHeight() / bitmap.getHeight();
        float scaleX = (float) getWidth() / bitmap.getWidth();
        matrix.setScale(scaleX, scaleY);
        matrix.preTranslate(rect.left, rect.top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRoundRect(rect, radius, radius, paint);
        drawBorder(canvas);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        postInvalidate();
    }

    private void drawBorder(Canvas canvas) {
        if (borderPaint != null) {
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
    }

    @Deprecated
    @VersionCode(11510)
    public void resetResource() {
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Rebuilding only for a different drawable instance avoids rasterizing again when the same
        // one is set.
        boolean changed = getDrawable() != drawable; // 前后图片不同
        super.setImageDrawable(drawable);
        if (changed) {
            updateShader();
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Rebuilds every time, even when the same resource is set again.
        super.setImageResource(resId);
        updateShader();
    }


    /*
     * 设置边框，borderSize 小于 0 时移除边框
     */
    @VersionCode(20100)
    public void setBorder(int borderSize, int borderColor) {
        // Any negative size removes the border; 0 keeps a stroke of width 0, which Paint draws as
        // a one-pixel hairline.
        if (borderSize < 0) {
            borderPaint = null;
            invalidate();
            return;
        }
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        // The stroke is centered on the view's edge, so about half its width falls outside the
        // bounds and is cut off.
        borderPaint.setStrokeWidth(borderSize);
        borderPaint.setColor(borderColor);
        invalidate();
    }
}
