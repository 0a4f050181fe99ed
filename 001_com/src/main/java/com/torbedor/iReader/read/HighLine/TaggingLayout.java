package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.DictHighlightFrameLayout;

/**
 * Rounded box of the annotation popup with a triangle that points at the annotated text: at the
 * bottom when the popup sits above the text, at the top when below. The triangle's strip is kept
 * free of children on top of whatever padding is set.
 */
public class TaggingLayout extends FrameLayout {

    public int radius;
    public int triangleHeight;
    public int triangleX;
    public boolean triangleDown = true;
    public Paint paint;
    public Path path;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public TaggingLayout(Context context) {
        super(context);
        radius = Util.dipToPixel(context, 4);
        triangleHeight = DictHighlightFrameLayout.getTriangleHeight();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(DictHighlightFrameLayout.getBgColor());
        path = new Path();
        setWillNotDraw(false);
    }

    public int getTriangleHeight() {
        return triangleHeight;
    }

    /**
     * The triangle's base is twice its height.
     */
    public int getTriangleWidth() {
        return triangleHeight * 2;
    }

    /**
     * @param x    left edge of the triangle inside this view
     * @param down true for a triangle along the bottom edge pointing down
     */
    public void setTriangle(int x, boolean down) {
        triangleX = x;
        triangleDown = down;
        applyPadding();
        invalidate();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        applyPadding();
    }

    private void applyPadding() {
        super.setPadding(paddingLeft, paddingTop + (triangleDown ? 0 : triangleHeight), paddingRight,
                paddingBottom + (triangleDown ? triangleHeight : 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The triangle is kept clear of the rounded corners.
        float left = Math.max(radius, Math.min(triangleX, width - radius - getTriangleWidth()));
        path.reset();
        if (triangleDown) {
            canvas.drawRoundRect(new RectF(0, 0, width, height - triangleHeight), radius, radius, paint);
            path.moveTo(left, height - triangleHeight);
            path.lineTo(left + getTriangleWidth(), height - triangleHeight);
            path.lineTo(left + triangleHeight, height);
        } else {
            canvas.drawRoundRect(new RectF(0, triangleHeight, width, height), radius, radius, paint);
            path.moveTo(left, triangleHeight);
            path.lineTo(left + getTriangleWidth(), triangleHeight);
            path.lineTo(left + triangleHeight, 0);
        }
        path.close();
        canvas.drawPath(path, paint);
        super.dispatchDraw(canvas);
    }
}
