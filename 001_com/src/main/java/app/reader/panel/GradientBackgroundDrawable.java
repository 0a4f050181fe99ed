/*
 * Drawable that fills its bounds with a three-colour vertical linear gradient whose length comes
 * from the display height at construction, not from the bounds.
 */
package app.reader.panel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.app.DeviceInfor;

/**
 * description ：自定义渐变背景
 */
public class GradientBackgroundDrawable extends Drawable {
    public int startColor;
    public int midColor;
    public int endColor;
    public Paint paint;

    public GradientBackgroundDrawable(@ColorInt int startColor, @ColorInt int midColor, @ColorInt int endColor) {
        this.startColor = startColor;
        this.midColor = midColor;
        this.endColor = endColor;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        int[] colors = {startColor, midColor, endColor};
        // The stops put midColor at 42% and endColor at 78% of the gradient length; CLAMP keeps
        // everything past the length at endColor. Example: a display height of 2000 gives a 700 px
        // gradient, with midColor at 294 px and endColor from 546 px down.
        float[] values = {0f, 0.42f, 0.78f};
        float totalLength = DeviceInfor.DisplayHeight() * 0.35f;
        paint.setShader(new LinearGradient(0, 0, 0, totalLength, colors, values, Shader
                .TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // The shader starts at canvas y=0, so the gradient is anchored to the canvas origin rather
        // than to getBounds().top.
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint != null) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
