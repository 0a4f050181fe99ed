/*
 * Draws a fixed-size toggle: a rounded track with a white round thumb at the left (off) or right
 * (on) end. All sizes and drawables are built once in initView. onDraw only picks which background
 * and thumb bounds to use from the checked flag.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

/**
 * Class-level VersionCode annotation; it has no effect on how this view behaves.
 */
@VersionCode(20100)
public class SwitchView extends View {

    public int width;
    public int height;
    /**
     * Changed only through setChecked; the shown code has no touch handling that flips it.
     */
    public boolean checked;

    /**
     * thumb位置的Rect
     */
    public Rect onThumbBounds;
    public Rect offThumbBounds;
    public GradientDrawable onBackground;
    public GradientDrawable offBackground;
    public GradientDrawable thumbDrawable;


    public SwitchView(Context context) {
        super(context);
        initView();
    }


    public SwitchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Example in dp: a 38 by 22 track, an 18 thumb and a 2 margin give thumbTop (22 - 18) / 2
        // = 2. The on thumb spans 18 to 36 and the off thumb spans 2 to 20 horizontally.
        width = PluginRely.getDimen(R.dimen.dp_38);
        height = (int) PluginRely.getDimen(R.dimen.dp_22);
        checked = false;
        // thumb直径
        int thumbSize = PluginRely.getDimen(R.dimen.dp_18);
        int margin = CONSTANT.DP_2;
        // 垂直方向居中
        int thumbTop = ((height - thumbSize) / 2);
        onThumbBounds = new Rect(width - margin - thumbSize, thumbTop, width - margin, thumbTop + thumbSize);
        offThumbBounds = new Rect(margin, thumbTop, margin + thumbSize, thumbTop + thumbSize);

        // Half the height as corner radius turns both tracks into pill shapes with fully round
        // ends.
        float radius = height / 2f;
        // 关闭时的背景，圆角矩形
        offBackground = new GradientDrawable();
        offBackground.setShape(GradientDrawable.RECTANGLE);
        offBackground.setColor(PluginRely.getColor(R.color.common_divider_dark));
        offBackground.setCornerRadius(radius);
        offBackground.setBounds(0, 0, width, height);

        // 打开时的背景，圆角矩形
        onBackground = new GradientDrawable();
        onBackground.setShape(GradientDrawable.RECTANGLE);
        onBackground.setColor(PluginRely.getColor(R.color.common_accent));
        onBackground.setCornerRadius(radius);
        onBackground.setBounds(0, 0, width, height);

        // thumb，白色圆形
        thumbDrawable = new GradientDrawable();
        thumbDrawable.setShape(GradientDrawable.OVAL);
        thumbDrawable.setColor(Color.WHITE);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The shared thumb drawable's bounds are reset on every draw, since one drawable serves
        // both positions.
        if (checked) {
            onBackground.draw(canvas);
            thumbDrawable.setBounds(onThumbBounds);
        } else {
            offBackground.draw(canvas);
            thumbDrawable.setBounds(offThumbBounds);
        }
        thumbDrawable.draw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs, so the view is always exactly width by height pixels
        // regardless of layout params.
        setMeasuredDimension(width, height);
    }

    public void setChecked(boolean checked) {
        // Redraws only when the state actually changes.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    /**
     * Only recolors the drawables and does not call invalidate, so the new colors appear at the
     * next redraw.
     */
    public void setNightMode() {
        offBackground.setColor(PluginRely.getColor(R.color.nightReadIcon));
        onBackground.setColor(PluginRely.getColor(R.color.nightReadAccentIcon));
        thumbDrawable.setColor(PluginRely.getColor(R.color.nightReadMenuText));
    }
}
