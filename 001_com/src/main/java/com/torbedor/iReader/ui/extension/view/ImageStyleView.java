/*
 * Draws a filled circle or rounded rectangle in a colour adjusted for the theme, an optional
 * bitmap clipped to that shape, and a state-driven border drawable on top while selected. setColor
 * sends the colour through onThemeChanged, which dims it in night reading mode before it reaches
 * fillPaint. setType or setBorderDrawable choose the shape, the corner radius and the border.
 * onLayout derives the drawing bounds and the circle radius from the measured size, so drawing
 * depends on a completed layout.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

import theme.ThemeManager2;
import app.util.BitmapUtil;

public class ImageStyleView extends View implements OnThemeChangedListener {

    /**
     * Passed with the colour to BitmapUtil.applyAlpha when night reading mode is on.
     */
    public static final float NIGHT_ALPHA = 0.45F;

    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_RENTANGE = 2;
    public static final int TYPE_OVAL = 3;

    public int shapeType = TYPE_CIRCLE;     //默认是圆形
    public Paint fillPaint;
    public Bitmap bitmap;
    public RectF bounds;
    public PorterDuffXfermode xfermode;
    public Drawable drawable;
    public int cornerRadius; // 边框圆角半径，默认圆角
    public boolean selected = false;
    public boolean hasBitmap = false;
    /**
     * -1 marks that no colour is set, and onDraw then skips the filled shape.
     */
    public int color = -1;
    public int circleRadius;
    /**
     * Only the (Context, boolean) constructor assigns this before initPaints reads it, so only
     * views built that way register with ThemeManager2.
     */
    public boolean autoRegister;
    public int strokeWidth;
    public Paint strokePaint;

    public ImageStyleView(Context context) {
        super(context);
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }

    public ImageStyleView(Context context, boolean autoRegister) {
        super(context);
        this.autoRegister = autoRegister;
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void drawDrawable(Canvas canvas) {
        if(drawable != null) {
            drawable.draw(canvas);
        }
    }

    /**
     * TYPE_RENTANGE and TYPE_OVAL draw the same rounded rectangle and differ only in cornerRadius;
     * any other shapeType draws nothing. The circle is centred in the view and uses the radius set
     * in onLayout.
     */
    private void drawShape(Canvas canvas) {
        switch (shapeType) {
            case TYPE_RENTANGE:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
                break;
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
                break;
        }
    }

    /**
     * cornerRadius starts at 5dp here until setType or setBorderDrawable replaces it.
     */
    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        cornerRadius = Util.dipToPixel(getContext(), 5);
        bounds = new RectF();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.color_common_text_accent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = (int) getResources().getDimension(R.dimen.shape_selected_stroke_width);
        strokePaint.setStrokeWidth(strokeWidth);
        // Registration happens only here, at construction, so setting autoRegister later has no
        // effect.
        if (autoRegister) {
            ThemeManager2.getInstance().register(this);
        }
    }

    /**
     * Draws the shape into an offscreen layer, then draws the bitmap with SRC_IN so that only its
     * pixels inside the shape remain, and restoring the layer composites the result. The bitmap
     * keeps its own size and is centred in bounds. With 100x100 bounds and a 60x40 bitmap, bitRect
     * runs from 20,30 to 80,70. A bitmap larger than bounds gets negative offsets and is cut to
     * the shape.
     */
    public void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint) {
        int bgSaveCount = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom,
                null, Canvas.ALL_SAVE_FLAG);
        if(paint != null) {
            paint.setStyle(Paint.Style.FILL);
        }
        switch (shapeType) {
            case TYPE_RENTANGE:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                break;
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                break;
        }
        RectF bitRect = new RectF();
        bitRect.left = (bounds.right - bounds.left - bitmap.getWidth()) / 2f;
        bitRect.top = (bounds.bottom - bounds.top - bitmap.getHeight()) / 2f;
        bitRect.right = bitRect.left + bitmap.getWidth();
        bitRect.bottom = bitRect.top + bitmap.getHeight();
        if(paint != null) {
            paint.setXfermode(xfermode);
        }
        canvas.drawBitmap(bitmap, null, bitRect, paint);
        // The xfermode is cleared because fillPaint is shared with drawShape, which needs normal
        // drawing.
        if(paint != null) {
            paint.setXfermode(null);
        }
        canvas.restoreToCount(bgSaveCount);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layer order is shape, then clipped bitmap, then border drawable, so the border stays on
        // top. The bitmap needs both hasBitmap and a non-null bitmap.
        if (color != -1) {
            drawShape(canvas);
        }
        if (hasBitmap) {
            if (bitmap != null) {
                drawBitmap(canvas, bitmap, fillPaint);
            }
        }
        if (selected) {
            drawDrawable(canvas);
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if(drawable != null) {
            drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        // The circle radius comes from the width alone.
        circleRadius = getMeasuredWidth()/2;
        // Clamps the oval radius to half the height. For example, 33dp at density 2 is 66px, and a
        // 40px-high view lowers it to 20. The clamp only lowers the value, so a later taller
        // layout keeps 20 until setType or setBorderDrawable resets it.
        if (shapeType == TYPE_OVAL) {
            cornerRadius = Math.min(getMeasuredHeight() / 2, cornerRadius);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onThemeChanged(boolean isStarting) {
        // isStarting is not used. The stored color itself is never changed, so each call derives
        // fillPaint again from the original value, whether night mode is on or off.
        int localColor = color;
        if(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            localColor = BitmapUtil.applyAlpha(localColor, NIGHT_ALPHA);
        }
        fillPaint.setColor(localColor);
        invalidate();
    }

    /**
     * Does not invalidate, so the new bitmap appears on the next redraw.
     */
    public void setBitmap(Bitmap bitmap, boolean hasBitmap) {
        this.hasBitmap = hasBitmap;
        this.bitmap = bitmap;
    }

    /**
     * Forces the oval shape with a 33dp radius. borderDrawable must be non-null, because its state
     * is synced at once with this view's selected state.
     */
    public void setBorderDrawable(Drawable borderDrawable) {
        this.shapeType = TYPE_OVAL;
        this.cornerRadius = Util.dipToPixel(getContext(), 33);
        this.drawable = borderDrawable;
        setSelected(selected);
        drawable.setState(getDrawableState());
    }

    /**
     * Goes through onThemeChanged so that the night-mode alpha and the redraw happen at once.
     */
    public void setColor(int color) {
        this.color = color;
        onThemeChanged(true);
    }

    /**
     * setSelected updates the view's drawable state, which is then copied to the border drawable
     * so that a state-list border shows its selected look.
     */
    public void setIsSelect(boolean select) {
        this.selected = select;
        invalidate();
        setSelected(select);
        if(drawable != null){
            drawable.setState(getDrawableState());
        }
    }

    /**
     * The circle keeps the current cornerRadius. An unknown type keeps the previous drawable,
     * which must already be non-null for the setState call.
     */
    public void setType(int shapeType) {
        this.shapeType = shapeType;
        switch (shapeType) {
            case TYPE_RENTANGE:
                cornerRadius = Util.dipToPixel(getContext(), 4);
                this.drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_rectangle);
                break;
            case TYPE_CIRCLE:
                this.drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_circle);
                break;
            case TYPE_OVAL:
                cornerRadius = Util.dipToPixel(getContext(), 33);
                this.drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_oval);
                break;
        }
        setSelected(selected);
        drawable.setState(getDrawableState());
    }
}
