/*
 * Draws a rounded background bubble with an optional triangular pointer behind its children, for a
 * highlight pop-up. The pointer's center is the midpoint of the two points set through
 * setTwoPointF, shifted by the offset from setParamsLeft and clamped inside the side margins.
 * position picks a pointer at the bottom, at the top, or none. The fill color is read from the
 * night-mode setting once, at construction.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightFrameLayout extends FrameLayout {

    public int radius;
    /**
     * 0 draws the pointer at the bottom pointing down, 1 at the top pointing up, and 2 draws no
     * pointer but still leaves the bottom strip free; other values draw nothing.
     */
    public int position = 1;
    public Context context;
    public int triangleHeight;
    public Paint paint;
    public Path path;
    public int sideMargin;
    public TwoPointF point;
    public int leftOffset;

    public DictHighlightFrameLayout(Context context) {
        super(context);
        initialize(context);
    }

    public DictHighlightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }


    private void initialize(Context context) {
        this.context = context;
        radius = Util.dipToPixel(context, 4);
        sideMargin = Util.dipToPixel(context, 5);
        triangleHeight = getTriangleHeight();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getBgColor());
        path = new Path();
        setWillNotDraw(false);
    }

    public static int getTriangleHeight() {
        return APP.getResources().getDimensionPixelSize(R.dimen.highlight_triangle_height);
    }

    public static int getBgColor(){
        return ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ?
               ContextCompat.getColor(APP.getAppContext(), R.color.nightReadHighLightBg):
               ContextCompat.getColor(APP.getAppContext(), R.color.colorTextLightBody);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setParamsLeft(int left) {
        leftOffset = left;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The bubble is painted before the children so they appear on top of it; point must be set
        // before the first draw, since drawHighlight reads it without a check.
        drawHighlight(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawHighlight(Canvas canvas) {
        // Example with triangleHeight 10, sideMargin 5 and width 300: points at x 0 and 6 with
        // offset 0 give centerX 3, and the start of -7 is below 5, so centerX becomes 15. A center
        // of 295 gives an end of 305, above 295, so it becomes 285.
        float centerX = point.mPoint1.x + (point.mPoint2.x - point.mPoint1.x) / 2 - leftOffset;
        float highlightStartX = centerX - triangleHeight;
        float highlightEndX = centerX + triangleHeight;
        if (highlightStartX < sideMargin) {
            centerX = triangleHeight + sideMargin;
        } else if (highlightEndX > getWidth() - sideMargin) {
            centerX = getWidth() - sideMargin - triangleHeight;
        }
        switch (position) {
            case 0:
                // Padding equal to the triangle height keeps children out of the strip the pointer
                // occupies.
                setPadding(0, 0, 0, triangleHeight);
                path.reset();
                path.moveTo(centerX, getHeight());
                path.lineTo(centerX - triangleHeight, getHeight() - triangleHeight);
                path.lineTo(centerX + triangleHeight, getHeight() - triangleHeight);
                path.close();
                canvas.drawPath(path, paint);
                RectF rectF = new RectF(0, 0, getWidth(), getHeight() - triangleHeight);
                canvas.drawRoundRect(rectF, radius, radius, paint);
                break;
            case 1:
                setPadding(0, triangleHeight, 0, 0);
                path.reset();
                path.moveTo(centerX, 0);
                path.lineTo(centerX - triangleHeight, triangleHeight);
                path.lineTo(centerX + triangleHeight, triangleHeight);
                path.close();
                canvas.drawPath(path, paint);
                RectF rectF2 = new RectF(0, triangleHeight, getWidth(), getHeight());
                canvas.drawRoundRect(rectF2, radius, radius, paint);
                break;
            case 2:
                setPadding(0, 0, 0, triangleHeight);
                RectF rectF3 = new RectF(0, 0, getWidth(), getHeight() - triangleHeight);
                canvas.drawRoundRect(rectF3, radius, radius, paint);
                break;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tempImg = getChildAt(i);
            if (tempImg.getTag() != null && tempImg.getTag() instanceof Integer) {
                int height = View.MeasureSpec.makeMeasureSpec((int) tempImg.getTag(), View.MeasureSpec.EXACTLY);
                tempImg.measure(widthMeasureSpec, height);
            }
        }
    }

    public void setTwoPointF(TwoPointF point) {
        this.point = point;
    }
}
