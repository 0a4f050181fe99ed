package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Background of the box that holds a book cover: its bounds filled with one colour. A colour with
 * zero alpha, such as 0, draws nothing and leaves the box see-through.
 */
public class CoverBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final WeakReference<View> hostRef;

    public CoverBackgroundDrawable(View host, int color) {
        hostRef = new WeakReference<>(host);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint.getAlpha() == 0) {
            return;
        }
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        View host = hostRef.get();
        if (host != null) {
            host.invalidate();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        int alpha = paint.getAlpha();
        if (alpha == 0) {
            return PixelFormat.TRANSPARENT;
        }
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
