/*
 * Draws a download icon centered in the view and, when a count is set, a rounded red pill just
 * right of center holding that count in white. setCount turns an int into the label text and its
 * measured width, and onDraw reads both, so the pill's size always comes from the last setCount
 * call. onMeasure fixes the width and takes the height from the parent, which sets how much room
 * the pill has above and below the icon. Pressing fades the whole view to half alpha.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

import app.util.StringUtil;

/**
 下载队列按钮，数字以带背景色的气泡显示，
 最大99，超出数字显示为99+，数字为0时不显示气泡
 */
public class BubbleView extends View implements ITitlebarMenu,OnThemeChangedListener{
    public Paint circlePaint;
    public TextPaint countPaint;
    public TextPaint textPaint;
    public Bitmap icon;
    public Context context;
    public RectF bounds;
    public int verticalPadding;
    public int horizontalPadding;
    public int spacing;
    /**
     * Label shown in the pill; an empty string means no pill is drawn. textWidth holds its width
     * at countPaint's size when it was last measured.
     */
    public String text ="";
    public float textWidth;

    public BubbleView(Context context) {
        this(context,null);
    }

    public BubbleView(Context context,AttributeSet attrs) {
        this(context,attrs,0);
    }

    public BubbleView(Context context,AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        textPaint = new TextPaint();
        textPaint.setTextSize(Util.dipToPixel(this.context,14));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#FF222222"));

        countPaint = new TextPaint();
        countPaint.setTextSize(Util.dipToPixel(this.context,10));
        countPaint.setAntiAlias(true);
        countPaint.setStyle(Paint.Style.FILL);
        countPaint.setColor(Color.parseColor("#FFFFFFFF"));

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#FFD12E33"));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_batch_down);
        if (drawable != null){
            icon = drawable.getBitmap();
        }

        bounds = new RectF();
        horizontalPadding = Util.dipToPixel(8);
        verticalPadding = Util.dipToPixel(7);
        spacing = Util.dipToPixel(3);
    }


    /**
     * A negative count clears the text, re-measures and invalidates before returning, so the
     * old bubble is removed at once.
     */
    public void setCount(int count){
        if (count < 0){
            text = "" ;
            textWidth = countPaint.measureText(text);
            invalidate();
            return;
        }else if (count > 99){
            text = "99+";
            // Counts above 99 become a three-character label drawn at 7dp, while 1 to 99 use 10dp,
            // so the size is set before the width is measured below.
            countPaint.setTextSize(Util.dipToPixel(getContext(),7));
        }else if (count > 0){
            text = String.valueOf(count);
            countPaint.setTextSize(Util.dipToPixel(getContext(),10));
        }else {
            // Zero clears the label as a negative count does, but through the shared measuring
            // step below, where measureText of an empty string gives 0.
            text = "" ;
        }
        // Measured after the text size is chosen, since onDraw sizes the pill and centers the
        // label from this width; e.g. "5" at 10dp gives a pill textWidth + 8dp wide.
        textWidth = countPaint.measureText(text);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2 ;
        int centerY = getHeight() / 2 ;

        Paint.FontMetricsInt textFms = textPaint.getFontMetricsInt();
        int textBaseY = (textFms.bottom - textFms.top) / 2 ;
        //画图标
        int top = (getHeight() - icon.getHeight()) / 2 ;
        // Icon is centered on both axes; top is reused below to anchor the pill to the icon's top
        // edge.
        int iconLeft = (getWidth() - icon.getWidth()) / 2;
        canvas.drawBitmap(icon,iconLeft,top,countPaint);
        //只有在text不为空时才画出来
        if (!StringUtil.isEmpty(text)){
            // The pill starts at the horizontal center, spans textWidth plus 8dp, and runs 7dp
            // above and below the icon's top edge, so it is 14dp tall; a corner radius of half
            // that height makes its ends fully round.
            Paint.FontMetricsInt numberFms = countPaint.getFontMetricsInt();
            //文字能画出来才画背景
            float iconRight = getWidth() / 2;
            //画背景
            bounds.set(iconRight,top- verticalPadding,iconRight + textWidth + horizontalPadding,top + verticalPadding);
            canvas.drawRoundRect(bounds,bounds.height()/2,bounds.height()/2,circlePaint);

            // Centering the label in the pill works out to bounds.left plus horizontalPadding / 2.
            // countY puts the baseline at the pill's middle plus half the font box height minus
            // its descent, so the text box's middle sits on the pill's middle.
            int countX = (int) (bounds.left + (bounds.width() - textWidth) /2);
            int countY = (int) (bounds.top + bounds.height() / 2 + ((numberFms.bottom - numberFms.top) /2 - numberFms.bottom));
            canvas.drawText(text,countX,countY,countPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width is fixed at 44 + 15 + 3 = 62dp whatever the width spec allows; height is taken
        // straight from the height spec.
        int width = Util.dipToPixel(this.context, 44 + 15 + 3);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setColorFilter(@ColorInt int color) {
        // The color is ignored; the call only schedules a redraw, and postInvalidate lets it be
        // made off the UI thread.
        postInvalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed){
            setAlpha(0.5f);
        }else {
            setAlpha(1.0f);
        }
    }

    @Override
    public void onThemeChanged(boolean isDefaultTheme) {

    }
}
