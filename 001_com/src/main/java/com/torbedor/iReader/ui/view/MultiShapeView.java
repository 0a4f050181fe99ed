package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws its image centre-cropped into a shape: a rectangle, a rounded
 * rectangle or a circle, with an optional border. In night mode the shape is dimmed.
 */
public class MultiShapeView extends ImageView {

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;
    /**
     * Black at this alpha is laid over the image in night mode.
     */
    public static final int NIGHT_MASK_ALPHA = 0x66;

    public int shapeType = SHAPE_RECT;
    public float cornerRadius = 0;
    public int borderWidth = 0;
    public int borderColor = Color.TRANSPARENT;
    public boolean nightMode = false;

    public Bitmap bitmap;
    public final RectF dstRect = new RectF();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint nightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix shaderMatrix = new Matrix();

    public MultiShapeView(Context context) {
        this(context, null);
    }

    public MultiShapeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shapePaint.setStyle(Paint.Style.STROKE);
        nightPaint.setColor(Color.BLACK);
        nightPaint.setAlpha(NIGHT_MASK_ALPHA);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /**
     * Corner radius in px; a positive radius also makes a rectangle round.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        if (cornerRadius > 0 && shapeType == SHAPE_RECT) {
            shapeType = SHAPE_ROUND_RECT;
        }
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        invalidate();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = toBitmap(getDrawable());
        invalidate();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    /**
     * Drops the image, for views that are recycled.
     */
    public void release() {
        bitmap = null;
        bitmapPaint.setShader(null);
        super.setImageDrawable(null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDstRect();
    }

    private void updateDstRect() {
        dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            super.onDraw(canvas);
            return;
        }
        updateDstRect();
        if (dstRect.width() <= 0 || dstRect.height() <= 0) {
            return;
        }
        // Centre-crop the bitmap into the content rectangle.
        float scale = Math.max(dstRect.width() / bitmap.getWidth(), dstRect.height() / bitmap.getHeight());
        float dx = dstRect.left + (dstRect.width() - bitmap.getWidth() * scale) / 2f;
        float dy = dstRect.top + (dstRect.height() - bitmap.getHeight() * scale) / 2f;
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);

        drawShape(canvas, bitmapPaint, 0);
        if (nightMode) {
            drawShape(canvas, nightPaint, 0);
        }
        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
            shapePaint.setStrokeWidth(borderWidth);
            shapePaint.setColor(borderColor);
            drawShape(canvas, shapePaint, borderWidth / 2f);
        }
    }

    private void drawShape(Canvas canvas, Paint paint, float inset) {
        RectF rect = new RectF(dstRect);
        rect.inset(inset, inset);
        switch (shapeType) {
            case SHAPE_CIRCLE:
                canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2f, paint);
                break;
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                break;
            default:
                canvas.drawRect(rect, paint);
                break;
        }
    }
}
