/*
 * A font-list status tile that inflates a layout holding a progress bar and paints a rounded fill
 * and outline over it. The outline color follows the tile's type and the reader's night mode.
 * setType is the one switch between states: it recolors the outline through onThemeChanged, picks
 * the fill, shows or hides the progress bar and redraws. setProgress forces the downloading state
 * before moving the bar. dispatchDraw reads the shared color, radius and stroke fields on each
 * frame, so changes to them show on the next draw.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightFrameLayout;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class FontProStatusView extends NightFrameLayout {

    /**
     * State codes for setType. type starts at 0, which matches none of them, so the first setType
     * call with any of these codes always goes through.
     */
    public static final int TYPE_DEFAULT = 0x01;
    public static final int TYPE_SELECT = 0x02;
    public static final int TYPE_DOWNLOADING = 0x03;
    public static final int TYPE_FINISH = 0x04;

    public int mBgColor;
    public int strokeColor;
    public int strokeWidth;
    public int radius;
    public int width = 0;
    public int height = 0;
    public float offsetX;
    public float offsetY;

    public ProgressBar progressBar;
    public RectF strokeRect;
    public RectF bgRect;
    public Paint bgPaint;
    public Paint strokePaint;
    public int type;
    public boolean selected;

    public FontProStatusView(Context context) {
        super(context);
        initViews();
    }

    public FontProStatusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FontProStatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void drawBackground(Canvas canvas) {
        // background
        bgPaint.setColor(mBgColor);
        bgRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(bgRect, radius, radius, bgPaint);
    }

    private void drawStroke(Canvas canvas) {
        // Insets the outline by strokeWidth on each side so the centered stroke stays inside the
        // bounds; for a 100x40 view with strokeWidth 3 the rect is (3,3,97,37).
        strokeRect.set(strokeWidth, strokeWidth, getMeasuredWidth() - strokeWidth,
                getMeasuredHeight() - strokeWidth);
        strokePaint.setColor(strokeColor);
        canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.read_footer_font_item, this);
        progressBar = findViewById(R.id.font_progress);
        progressBar.setMax(100);

        strokeWidth = PluginRely.getDimen(R.dimen.dp_1);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokeRect = new RectF();
        bgRect = new RectF();
        // type is still 0 here, not TYPE_DEFAULT, so the outline starts with the accent color for
        // the current mode.
        onThemeChanged(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the fill and outline are painted over the inflated layout,
        // progress bar included.
        super.dispatchDraw(canvas);
        drawBackground(canvas);
        drawStroke(canvas);
    }

    @Override
    public void onThemeChanged(boolean change) {
        super.onThemeChanged(change);
        // Only strokeColor depends on night mode; mBgColor is chosen in setType and is not changed
        // when the theme changes.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            if (type == TYPE_DEFAULT) {
                strokeColor = PluginRely.getColor(R.color.nightReadIcon);
            } else {
                strokeColor = PluginRely.getColor(R.color.common_accent_night);
            }
        } else {
            if (type == TYPE_DEFAULT) {
                strokeColor = PluginRely.getColor(R.color.common_divider_dark);
            } else {
                strokeColor = PluginRely.getColor(R.color.common_accent);
            }
        }
    }

    public void setProgress(int progress) {
        // Switching type first makes the bar visible, and because setType returns early when
        // already downloading, later calls only move the bar. The max is 100, so values act as a
        // percentage, and ProgressBar clamps anything outside 0..100.
        setType(TYPE_DOWNLOADING);
        progressBar.setProgress(progress);
    }

    public FontProStatusView setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public void setType(int nType) {
        // Calls with the current type do nothing, so a theme change while the type stays the same
        // must come through onThemeChanged directly.
        if (type == nType) {
            return;
        }
        type = nType;
        // TYPE_FINISH and unknown codes have no case: type is stored, but colors, visibility and
        // selected keep their old values.
        switch (nType) {
            case TYPE_DEFAULT:
                // onThemeChanged runs after type is assigned because it reads type to choose
                // between the neutral and the accent outline.
                onThemeChanged(false);
                mBgColor = PluginRely.getColor(R.color.transparent);
                selected = true;
                progressBar.setVisibility(View.GONE);
                invalidate();
                break;
            case TYPE_SELECT:
                onThemeChanged(false);
                selected = true;
                mBgColor = PluginRely.getColor(R.color.font_progress_color);
                progressBar.setVisibility(View.GONE);
                invalidate();
                break;
            case TYPE_DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                onThemeChanged(false);
                mBgColor = PluginRely.getColor(R.color.transparent);
                selected = false;
                invalidate();
                break;
        }
    }

    /**
     * Stores the requested size and asks for a new layout. Like setRadius, it returns this so
     * calls can be chained.
     */
    public FontProStatusView setWH(int width, int height) {
        this.width = width;
        this.height = height;
        bgRect.set(0, 0, width, height);
        requestLayout();
        return this;
    }
}
