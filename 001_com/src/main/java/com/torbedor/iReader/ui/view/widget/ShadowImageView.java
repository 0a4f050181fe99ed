/*
 * Frames an image with four stretched shadow bitmaps. The constructor reserves a 5dp padding on
 * every side and the image is stretched into the remaining area. After the normal draw, the shadow
 * strips are painted into that padding. On detach, an image that is a DrawableCover is told it
 * left the window.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;

/**
 * 带阴影效果的ImageView<p/>
 */
public class ShadowImageView extends ImageView {
    /** 阴影图片 */
    public Bitmap leftShader;
    public Bitmap rightShader;
    public Bitmap topShader;
    public Bitmap bottomShader;
    public int shadowWidth;
    public Rect bounds;

    public ShadowImageView(Context context) {
        super(context);
        loadShaders(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadShaders(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadShaders(context);
    }

    /** 加载阴影图片 */
    private void loadShaders(Context context) {
        leftShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_left);
        rightShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_right);
        topShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_top);
        bottomShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_bottom);
        bounds = new Rect();
        shadowWidth = Util.dipToPixel(APP.getAppContext(), 5);
        // Set after the superclass constructor, so it replaces any padding given in XML; the image
        // is inset by this amount on each side.
        setPadding(shadowWidth, shadowWidth, shadowWidth, shadowWidth);
        setScaleType(ScaleType.FIT_XY);
    }

    /** 绘制阴影效果 */
    public void drawShader(Canvas canvas) {
        canvas.save();
        // Left and right strips span the full height, top and bottom fit between them: a 100x140
        // view with shadowWidth 10 gives left (0,0,10,140), top (10,0,90,10), right (90,0,100,140)
        // and bottom (10,130,90,140).
        bounds.set(0, 0, shadowWidth, getHeight());
        canvas.drawBitmap(leftShader, null, bounds, null);
        bounds.set(shadowWidth, 0, getWidth() - shadowWidth, shadowWidth);
        canvas.drawBitmap(topShader, null, bounds, null);
        bounds.set(getWidth() - shadowWidth, 0, getWidth(), getHeight());
        canvas.drawBitmap(rightShader, null, bounds, null);
        bounds.set(shadowWidth, getHeight() - shadowWidth, getWidth() - shadowWidth, getHeight());
        canvas.drawBitmap(bottomShader, null, bounds, null);
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Shadows are drawn after the image so they lie on top of its edges.
        super.onDraw(canvas);
        drawShader(canvas);
    }

    @Override
    public void onDetachedFromWindow() {
        // Any exception from the cover is printed and swallowed so super.onDetachedFromWindow
        // still runs.
        try {
            Drawable drawable = getDrawable();
            DrawableCover cover = drawable instanceof DrawableCover ? (DrawableCover) drawable : null;
            if (cover != null) {
                cover.detachFromWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

}
