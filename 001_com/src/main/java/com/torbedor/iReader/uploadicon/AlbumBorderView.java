package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.vellelor.iReaderFree.R;

/**
 * The crop frame over the picture being edited: a square in the middle of the view, the rest
 * darkened. getCropRect gives the square in view coordinates, also before the view is laid out
 * (it then assumes the view fills the screen).
 */
public class AlbumBorderView extends View {
    /** Space between the square and the view's shorter side, each side. */
    private static final int FRAME_MARGIN_DP = 24;

    public Paint maskPaint;
    public Paint borderPaint;
    public Rect cropRect = new Rect();

    public AlbumBorderView(Context context) {
        this(context, null);
    }

    public AlbumBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maskPaint = new Paint();
        maskPaint.setColor(context.getResources().getColor(R.color.barcode_viewfinder_mask_color));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public Rect getCropRect() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = getWidth() > 0 ? getWidth() : metrics.widthPixels;
        int height = getHeight() > 0 ? getHeight() : metrics.heightPixels;
        int margin = (int) (FRAME_MARGIN_DP * metrics.density);
        int side = Math.max(0, Math.min(width, height) - margin * 2);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        cropRect.set(left, top, left + side, top + side);
        return new Rect(cropRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect frame = getCropRect();
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(frame, borderPaint);
    }
}
