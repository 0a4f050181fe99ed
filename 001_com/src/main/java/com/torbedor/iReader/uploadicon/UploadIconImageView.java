package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture being cropped: it can be dragged and pinched, but never shrinks below the minimum
 * scale nor leaves a gap inside the crop rect. getImageBitmap gives what the view shows, in view
 * coordinates, so the crop rect cuts it directly.
 */
public class UploadIconImageView extends ImageView {
    private static final float MAX_SCALE_FACTOR = 4f;

    public Matrix imageMatrix = new Matrix();
    public float minScale = 1f;
    public Rect cropRect;
    public ScaleGestureDetector scaleDetector;
    public float lastX;
    public float lastY;
    public int activePointerId = -1;

    public UploadIconImageView(Context context) {
        this(context, null);
    }

    public UploadIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getCurrentScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(minScale, Math.min(current * factor, minScale * MAX_SCALE_FACTOR));
                factor = target / current;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
    }

    public void setMinScale(float scale) {
        minScale = scale > 0 ? scale : 1f;
    }

    public void setCropRect(Rect rect) {
        cropRect = rect == null ? null : new Rect(rect);
    }

    /**
     * Shows the picture at the minimum scale with its centre at (x, y).
     */
    public void setScaleCenter(float x, float y) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageMatrix.reset();
        imageMatrix.postScale(minScale, minScale);
        imageMatrix.postTranslate(x - drawable.getIntrinsicWidth() * minScale / 2f,
                y - drawable.getIntrinsicHeight() * minScale / 2f);
        applyMatrix();
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so it covers the crop rect, then shows it.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null && cropRect != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(bounds);
            float dx = 0;
            float dy = 0;
            if (bounds.left > cropRect.left) {
                dx = cropRect.left - bounds.left;
            } else if (bounds.right < cropRect.right) {
                dx = cropRect.right - bounds.right;
            }
            if (bounds.top > cropRect.top) {
                dy = cropRect.top - bounds.top;
            } else if (bounds.bottom < cropRect.bottom) {
                dy = cropRect.bottom - bounds.bottom;
            }
            imageMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(imageMatrix);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * What the view shows, as a bitmap of the view's size; null without a picture.
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.concat(imageMatrix);
        drawable.draw(canvas);
        return bitmap;
    }
}
