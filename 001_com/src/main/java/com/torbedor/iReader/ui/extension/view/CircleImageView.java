/*
 * Shows the view's image cropped to a circle, with an optional border ring and a mask circle drawn
 * over it. Every image setter and size change passes the current bitmap to setup, which renders a
 * circle-masked copy into mBitmap and recomputes the border geometry. onDraw then stretches that
 * copy over the whole view, and falls back to ImageView's own drawing when no usable copy exists.
 * Calls to setup made before init has run are recorded in mSetupPending and replayed by init.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

/**
 * 圆形图片
 */
@Deprecated
public class CircleImageView extends ImageView {

    /**
     * The scale type is fixed: getScaleType always reports this value, and setScaleType throws for
     * any other value.
     */
    public static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    public static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    /**
     * Read once when the class loads.
     */
    public static final int DEFAULT_MASK_COLOR = PluginRely.getColor(R.color.common_mask);

    public final RectF mDrawableRect = new RectF();
    public final RectF mBorderRect = new RectF();
    public final RectF mRect = new RectF();

    public final Paint mBorderPaint = new Paint();
    public final Paint mMaskPaint = new Paint();

    public int mBorderColor = DEFAULT_BORDER_COLOR;
    public float mBorderWidth = 0;
    public int mMaskColor = DEFAULT_MASK_COLOR;

    /**
     * 是否需要1常态的透明遮罩表示。true: 需要 false: 不需要
     **/
    public boolean mNeedMask = false;

    public float mDrawableRadius;
    public float mBorderRadius;

    public Bitmap mBitmap;
    public int mBitmapHeight;
    public int mBitmapWidth;

    /**
     * mReady turns true in init; until then setup only sets mSetupPending.
     */
    public boolean mReady;
    public boolean mSetupPending;

    public static final int FLAG_SET = 1;
    public static final int FLAG_UNSET = 0;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderColor = a.getColor(R.styleable.CircleImageView_civBorderColor, DEFAULT_BORDER_COLOR);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civBorderWidth, 0);
        // A nonzero civHairline overrides the width read from civBorderWidth with a fixed
        // 0.5 px.
        if (a.getDimensionPixelSize(R.styleable.CircleImageView_civHairline, 0) != 0) {
            mBorderWidth = 0.5f;
        }
        a.recycle();
        init();
    }

    /**
     * Returns true here; a subclass can override it to suppress the ring while mBorderWidth still
     * shapes the geometry.
     */
    public boolean shouldDrawBorder() {
        return true;
    }


    public void init() {
        // Calls super directly because this class's setScaleType accepts the default value without
        // passing it on.
        super.setScaleType(DEFAULT_SCALE_TYPE);
        mReady = true;

        if (mSetupPending) {
            setup(getBitmapFromDrawable(getDrawable()));
            mSetupPending = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (!drawImage(canvas)) {
            try {
                super.onDraw(canvas);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The ring and the mask are both centred on the view and use mBorderRadius, so they follow
        // the generateBorderRect geometry rather than mRect.
        if (mBorderWidth != 0) {
            if (shouldDrawBorder()) {
                canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, mBorderRadius, mBorderPaint);
            }
        }

        if (mNeedMask)
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, mBorderRadius, mMaskPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setup(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size, or at 1×1 for a ColorDrawable, which has no
     * intrinsic size. Null comes back for a null drawable or when no bitmap can be created.
     */
    public Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IllegalArgumentException e) {
            // A drawable without an intrinsic size cannot be rendered into a bitmap.
            return null;
        }
    }

    public boolean isRecycled(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }

        return false;
    }

    public float getRadius() {
        return mDrawableRadius;
    }

    /**
     * Stores the values and updates the border paint and mBorderRadius.
     */
    public void setBorder(int color, float width) {
        // Unlike setup, this does not rebuild the masked bitmap or the mask paint.
        mBorderWidth = width;
        mBorderColor = color;
        setBorderPaint();
        generateBorderRect();
        invalidate();
    }

    public void setup(Bitmap bitmap) {

        // The request is only recorded here; init later replays it with the drawable current at
        // that time, not with this bitmap.
        if (!mReady) {
            mSetupPending = true;
            return;
        }
        //add setting for paint
        setMaskPaint();
        setBorderPaint();
        //add border rect
        generateBorderRect();
        // A null bitmap makes getHeight throw here. The catch then stores null, so drawImage
        // returns false and onDraw uses ImageView's drawing instead.
        try {
            mBitmapHeight = bitmap.getHeight();
            mBitmapWidth = bitmap.getWidth();
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(mBitmap);
            // Fills an opaque circle of radius min(width, height) / 2 at the bitmap centre, and
            // with SRC_IN the source drawn next survives only inside it. For a 200×100 bitmap this
            // is a circle of radius 50 at (100, 50), and both side strips stay transparent.
            canvas.drawCircle(mBitmapWidth / 2f, mBitmapHeight / 2f, Math.min(mBitmapWidth, mBitmapHeight) / 2f, paint);

            PorterDuffXfermode pdx = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            paint.setXfermode(pdx);
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, mBitmapWidth, mBitmapHeight), paint);
            generateImageRect();
        } catch (Throwable e) {
            generateImageRect();
            // If any step fails, the unmasked source bitmap is drawn instead.
            mBitmap = bitmap;
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * draw circle bitmap
     */
    public boolean drawImage(Canvas canvas) {
        if (getDrawable() == null) {
            return false;
        }
        if (isRecycled(mBitmap)) {
            return false;
        }
        // Draws into mRect, which covers the whole view whatever the bitmap's aspect ratio.
        canvas.drawBitmap(mBitmap, null, mRect, null);
        return true;
    }

    /**
     * generate image rect
     */
    public void generateImageRect() {
        mRect.set(0, 0, getWidth(), getHeight());
    }

    /**
     * generate border rect
     */
    public void generateBorderRect() {
        mBorderRect.set(0, 0, getWidth(), getHeight());
        // The stroke is centred on its circle, so the radius is reduced by half the width to keep
        // the ring inside the view. A 100×100 view with border width 4 gives mBorderRadius 48, and
        // mDrawableRect from 4 to 96 with mDrawableRadius 46.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth) / 2.0f);
        mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth, mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
    }

    /**
     * set border paint
     */
    public void setBorderPaint() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    public void setMaskPaint() {
        mBorderPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setColor(mMaskColor);
    }

    @VersionCode(11100)
    public void setNeedMask(boolean needMask) {
        this.mNeedMask = needMask;
    }
}
