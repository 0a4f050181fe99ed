/*
 * Fills its padded area with a left-to-right gradient and, when needDrawArrow is set, draws an
 * arrow bitmap at the right edge, vertically centered. The gradient shader and the arrow rectangle
 * are built on the first draw from the sizes measured then and reused afterwards. So custom
 * colors, positions and the bitmap's size should be settled before the view is first drawn. Night
 * mode is read once at construction to decide whether the arrow is recolored.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

public class PullArrowView extends View {

	public Bitmap arrowBitmap;
	public LinearGradient gradient;
	public Paint paint;
	public Paint nightPaint;
	public int arrowHeight;
	public RectF arrowRect;
    /**
     * With the default positions, custom colors must hold exactly three entries; with custom
     * positions, both arrays must match in length, as LinearGradient requires.
     */
    public int[] gradientColors; // 自定义渐变色

    public float[] gradientPositions; // 自定义渐变比例
	public boolean enabled = false;

	public PullArrowView(Context context) {
		this(context, null);
	}

	public PullArrowView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullArrowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initResources();
	}
	
	private void initResources() {
		arrowHeight = Util.dipToPixel(getContext(), 25);
        arrowBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.arrow_pull_down);
		// Outside night mode nightPaint stays null and the arrow keeps its own colors; SRC_IN
		// recolors every visible pixel with the menu text color while keeping the bitmap's alpha.
		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
			nightPaint = new Paint();
			int color = ContextCompat.getColor(getContext(), R.color.nightReadMenuText);
			ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
			nightPaint.setColorFilter(colorFilter);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
        paint.setDither(true);
	}

    public boolean needDrawArrow = true;

    public boolean isNeedDrawArrow() {
        return needDrawArrow;
    }

    public void setNeedDrawArrow(boolean needDrawArrow) {
        this.needDrawArrow = needDrawArrow;
    }

    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (arrowBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Fixed size of two arrow heights by one, ignoring the parent's specs; without a
			// bitmap the default View measurement applies.
			setMeasuredDimension(arrowHeight * 2, arrowHeight);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if (gradient == null) {
            // Default runs from fully transparent near-white at the left edge to opaque near-white
            // from 60% of the width onward.
            int[] defaultColors = { 0x00fefefe, 0xfffcfcfc, 0xfffcfcfc };
            float[] defaultPositions = { 0.0f, 0.6f, 1.0f };
            int[] colors = defaultColors;
            float[] positions = defaultPositions;

            //自定义颜色和渐变比例
            if (gradientColors != null) {
                colors = gradientColors;
            }
            if (gradientPositions != null) {
                positions = gradientPositions;
            }
            gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(), getPaddingTop(), colors, positions,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
		}
		canvas.drawRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom(), paint);

        if (needDrawArrow && arrowBitmap != null) {
            if (arrowRect == null) {
                // Right-aligned inside the right padding and centered vertically: with height 60
                // and a 40-pixel bitmap, top is 10 and bottom 50.
                arrowRect = new RectF(getMeasuredWidth() - getPaddingRight() - arrowBitmap.getWidth(), (getMeasuredHeight() - arrowBitmap.getHeight()) / 2, getMeasuredWidth() - getPaddingRight(),
                        getMeasuredHeight() - ((getMeasuredHeight() - arrowBitmap.getHeight()) / 2));
            }

            canvas.drawBitmap(arrowBitmap, null, arrowRect, nightPaint);
        }
	}

	/**
	 * Only stores the size; no relayout is requested, so it applies at the next measure.
	 */
	public void setHeight(int height) {
		if(this.arrowHeight != height) {
			arrowHeight = height;
		}
	}
    @VersionCode(10900)
    public void setArrowBitmap(Bitmap bitmap){
        arrowBitmap = bitmap;
        invalidate();
    }

    /**
     * 自定义渐变色和渐变比例
     *
     * @param colors 渐变颜色
     * @param positions 渐变比例
     */
    public void setGradientColorPostionArr(int[] colors, float[] positions) {
        gradientColors = colors;
        gradientPositions = positions;
    }

}
