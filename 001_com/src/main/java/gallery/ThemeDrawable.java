package gallery;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the gallery's item drawables: remembers whether the item is selected and the colour
 * resource its text takes then; subclasses draw according to both.
 */
public abstract class ThemeDrawable extends Drawable {
    public boolean selected = false;
    public int colorId;
    public int alpha = 255;
    public ColorFilter colorFilter;

    public ThemeDrawable() {
        super();
    }

    public void onSelected() {
        selected = true;
        invalidateSelf();
    }

    public void onUnselected() {
        selected = false;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
