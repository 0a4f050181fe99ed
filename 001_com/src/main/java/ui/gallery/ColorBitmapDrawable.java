/*
 * A Drawable that fills its whole clip area with one solid colour and draws a bitmap at natural
 * size centred on it. It reports the display size as its intrinsic size.
 */
package ui.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.app.DeviceInfor;

/**
 * Desc  带颜色的图片
 * <p>
 */

public class ColorBitmapDrawable extends Drawable {

    /**
     * Created with anti-aliasing in initPaint. Alpha and colour filter reach the bitmap only
     * through this paint, while drawColor ignores it, so the colour fill is unaffected.
     */
    public Paint paint;

    public int color;

    public Bitmap bitmap;

    public Rect bounds;

    public ColorBitmapDrawable(@ColorInt int color, Bitmap bitmap) {
        this.color = color;
        this.bitmap = bitmap;
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        bounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect clipBounds = canvas.getClipBounds();
        canvas.drawColor(color);
        bounds.set(clipBounds.centerX() - bitmap.getWidth()
                , clipBounds.centerY() - bitmap.getHeight()
                , clipBounds.centerX() + bitmap.getWidth()
                , clipBounds.centerY() + bitmap.getHeight());

        // The top-left corner is the clip centre minus half the bitmap size. For example, a
        // 1080x1920 clip and a 200x100 bitmap put it at (440, 910). There is no scaling, so a
        // bitmap larger than the clip is cropped.
        canvas.drawBitmap(bitmap, clipBounds.centerX() - bitmap.getWidth() / 2
                , clipBounds.centerY() - bitmap.getHeight() / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint != null) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent regardless of the colour or alpha actually set.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return DeviceInfor.DisplayHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return DeviceInfor.DisplayWidth();
    }
}
