/*
 * A text view that paints a filled pill shape behind its text. setButtonStyle picks the fill and
 * text colors, and onDraw paints the shape before calling super so the text lands on top. Until
 * setButtonStyle runs, the fill uses whatever color a new Paint starts with.
 */
package com.torbedor.iReader.account.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.vellelor.iReaderFree.R;

public class ButtonBorderView extends AppCompatTextView {

    public static final int STYLE_PRIMARY = 3;
    public static final int STYLE_TRANSPARENT = 4;

    public Paint paint;

    public RectF bounds;

    public ButtonBorderView(Context context) {
        this(context, null);
    }

    public ButtonBorderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonBorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bounds = new RectF();
    }

    /**
     * Only STYLE_PRIMARY (white fill, color_5788D9 text) and STYLE_TRANSPARENT (transparent fill,
     * white text) change colors. Any other value leaves the colors as they were but still triggers
     * a redraw.
     */
    public void setButtonStyle(int style) {
        switch (style) {
            case STYLE_PRIMARY:
                paint.setColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
                setTextColor(getResources().getColor(R.color.color_5788D9));
                break;
            case STYLE_TRANSPARENT:
                paint.setColor(getResources().getColor(R.color.transparent));
                setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
                break;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // The corner radius is half the height, so both ends are semicircles; for example, a 120
        // by 40 pixel view gets radius 20. The height is halved with integer division before it
        // widens to float.
        canvas.drawRoundRect(bounds, getHeight() / 2, getHeight() / 2, paint);
        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
