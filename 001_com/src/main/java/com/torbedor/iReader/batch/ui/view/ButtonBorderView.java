/*
 * Text view drawn over a capsule-shaped fill whose corner radius is half the view height, with an
 * optional outline inset inside it. The fill color comes from setButtonState (1 or 2) and is
 * overwritten by setPressed, which switches between a translucent and an opaque form of the
 * state-1 color. The outline is drawn only when borderHidden is false.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.torbedor.iReader.tools.Util;

public class ButtonBorderView extends AppCompatTextView {

    public Paint fillPaint;
    public RectF fillBounds;
    public int strokeWidth;
    public RectF strokeBounds;
    public Paint strokePaint;
    public boolean checked;
    /**
     * Starts true, so no outline is drawn until this is cleared.
     */
    public boolean borderHidden = true;

    public ButtonBorderView(Context context) {
        this(context,null);
    }

    public ButtonBorderView(Context context,@Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ButtonBorderView(Context context,@Nullable AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokeWidth = Util.dipToPixel(getContext(), 0.5f);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillBounds = new RectF();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Util.dipToPixel(getContext(),0.5f));
        strokeBounds = new RectF();
        // -1 is opaque white as an ARGB int.
        setTextColor(-1);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Only a zero width triggers a redraw here; any other width is picked up at the next draw.
        if (strokeWidth == 0){
            invalidate();
        }
    }

    public void setButtonState(int state){
        switch (state){
            case 1:
                fillPaint.setColor(0xFFE6C795);
                break;
            case 2:
                fillPaint.setColor(0xFFECECEC);
                break;
            default:
                break;
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        fillBounds.set(0,0,getWidth(),getHeight());
        canvas.drawRoundRect(fillBounds, getHeight()/2, getHeight()/2, fillPaint);
        //画边框实在内容之下
        if (!borderHidden) {
            // Insets the outline rectangle by strokeWidth on every side so the outline lies inside
            // the fill's edge.
            strokeBounds.set(fillBounds.left + strokeWidth, fillBounds.top + strokeWidth, fillBounds.right
                     - strokeWidth, fillBounds.bottom - strokeWidth);
            canvas.drawRoundRect(strokeBounds, getHeight() / 2, getHeight() / 2, strokePaint);
        }
        // Called last so the text is painted over the fill and outline.
        super.onDraw(canvas);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed){
            // Alpha 0x98 over the same RGB as state 1; releasing restores the opaque state-1 color
            // whatever setButtonState chose.
            fillPaint.setColor(0x98E6C795);
        }else {
            fillPaint.setColor(0xFFE6C795);
        }
        invalidate();
    }
}
