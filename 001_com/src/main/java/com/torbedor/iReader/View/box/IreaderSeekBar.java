/*
 * A ZySeekBar subclass that draws theme-dependent drawables, optional evenly spaced scale marks
 * and an oval at a previous position, and can filter touches. During construction, init registers
 * with ThemeManager2 and calls onThemeChanged. That method picks day or night progress, thumb and
 * background drawables from the reading night-mode setting and applies them through
 * setProgressDrawable, setThumb and setmBackgroundDrawable. onDraw paints the background, the
 * previous-position oval and the scale marks before the superclass draws the track and thumb.
 * onTouchEvent reports drags beyond the touch slop to an ITouchMoveListener and can refuse presses
 * away from the thumb. setLastIndex turns a progress index into the oval's rectangle.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;
import com.torbedor.iReader.ui.view.widget.ZySeekBar;

import theme.ThemeManager2;

public class IreaderSeekBar extends ZySeekBar implements OnThemeChangedListener{
    
    public boolean styledFlag;
    /**按下时的x坐标*/
    public int downX = 0;
    /**滑动时的x坐标*/
    public int moveX = 0;
    /**
     * Both initial values are replaced during construction, because init calls onThemeChanged,
     * which calls setmBackgroundDrawable.
     */
    public Drawable backgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
    public Drawable secondaryDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
    /**seekBar拖动的按钮*/
    public Drawable thumbDrawable;
    /**
     * Mirrors the last drawable passed to setThumb, so onTouchEvent can read the thumb's bounds.
     */
    public Drawable currentThumb;
    /**seekbar的进度样式*/
    public Drawable progressDrawable;
    public int touchSlop;
    public Bitmap scaleBitmap;
    public boolean justDownThumb = false;
    public boolean mIsDragging;
    /**
     * The number of intervals between scale marks. onDraw draws scaleNum + 1 marks, and only when
     * this is above 1.
     */
    public int scaleNum = 1;
    public boolean pendingFlag = false;

    public ITouchMoveListener touchMoveListener;

    public boolean mShowPreProgress = false;
    public Paint previousProgressPaint;
    public int progressRadius;
    /**
     * Stays -1 until setLastIndex receives a real index. It lets repeated calls with the same
     * index skip recomputing the oval.
     */
    public int lastIndex = -1;
    public RectF mLastProgressRectF;
    /**
     * Recomputed on every onDraw. When it is false, setLastIndex rebuilds the oval even if the
     * index has not changed.
     */
    public boolean hasLastProgress;
    public Paint nightIconPaint;

    public IreaderSeekBar(Context context) {
        super(context);
        init(context);
    }

    public IreaderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IreaderSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Order matters here: previousProgressPaint and nightIconPaint must exist before
     * onThemeChanged sets a color and onDraw uses them. setBackgroundDrawable(null) removes the
     * view's own background, so only backgroundDrawable is painted.
     */
    private void init(Context context) {
        initAttributes(context, null);
        progressRadius = PluginRely.getDimen(R.dimen.dp_10);
        previousProgressPaint = new Paint();
        previousProgressPaint.setAntiAlias(true);
        previousProgressPaint.setColor(PluginRely.getColor(R.color.progress_previous_color));
        mLastProgressRectF = new RectF();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        nightIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN replaces the scale bitmap's colors with the night icon color while keeping its
        // alpha.
        nightIconPaint.setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(getContext(), R.color.nightReadIcon), PorterDuff.Mode.SRC_IN));
        ThemeManager2.getInstance().register(this);
        onThemeChanged(true);
        setBackgroundDrawable(null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // attrs is null here, so the flag comes from the context theme or falls back to the false
        // default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IreaderSeekBar, 0, 0);
        styledFlag = a.getBoolean(R.styleable.IreaderSeekBar_isbStyled, false);
        a.recycle();
    }

    private boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

	@Override
	public synchronized void onDraw(Canvas canvas) {
        canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// Moves the origin to the center of the padded content box so the bounds below can be
		// symmetric around it.
		canvas.translate((getWidth()-getPaddingLeft()-getPaddingRight())>>1,
		                    (getHeight()-getPaddingTop()-getPaddingBottom())>>1);
		
		// Unary minus binds tighter than the shift, so a 301 px content width gives bounds from
		// -151 to 150, covering the content box exactly.
		backgroundDrawable.setBounds(-(getWidth()-getPaddingLeft()-getPaddingRight())>>1, 
						-(getHeight()-getPaddingTop()-getPaddingBottom())>>1, 
						(getWidth()-getPaddingLeft()-getPaddingRight())>>1, 
						(getHeight()-getPaddingTop()-getPaddingBottom())>>1);
        backgroundDrawable.draw(canvas); 
        canvas.restore();
		
    	// The oval is drawn after restore, so mLastProgressRectF is in plain view coordinates.
    	if (mShowPreProgress) {
    		hasLastProgress = !mLastProgressRectF.isEmpty();
    		canvas.drawOval(mLastProgressRectF, previousProgressPaint);
    	}else {
    		hasLastProgress = false;
    	}
		
		if (scaleNum > 1) {
			int layoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int layoutHeight = getHeight();
			
			for(int i = 0; i <= scaleNum; i++){
				// Each mark is centered on an interval boundary. With a 600 px content width,
				// scaleNum 4, 20 px left padding and a 10 px bitmap, the marks start at 15, 165,
				// 315, 465 and 615. Vertical centering uses the full view height rather than the
				// padded height.
				int left = layoutWidth/scaleNum * i - (scaleBitmap.getWidth()/2) + getPaddingLeft();
				int top = (layoutHeight - scaleBitmap.getHeight()) / 2;
				if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
				    canvas.drawBitmap(scaleBitmap, left, top, nightIconPaint);
				}else {
				    canvas.drawBitmap(scaleBitmap, left, top, null);
				}
			}
		}
		// The superclass draws last, so the track and thumb cover the background, the oval and the
		// scale marks.
		super.onDraw(canvas);
		
	}

    @Override
    public void onThemeChanged(boolean dayOrNight) {
        // The choice comes from the reading night-mode configuration at call time.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            secondaryDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_progress_src);
            thumbDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_thumb_dark_shadow);
            // Marshmallow and later get a separate progress style drawable; older versions share
            // seek_bar_progress.
            if (isAtLeastMarshmallow()) {
            	progressDrawable = APP.getResources().getDrawable(R.drawable.ireader_seekbar_dark_style);
            }else {
            	progressDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_progress);
            }
            scaleBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.seekbar_scale_new_dark);
            previousProgressPaint.setColor(PluginRely.getColor(R.color.progress_previous_color_night));
        } else {
            previousProgressPaint.setColor(PluginRely.getColor(R.color.progress_previous_color));
            secondaryDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
            if (isAtLeastMarshmallow()) {
            	progressDrawable = APP.getResources().getDrawable(R.drawable.ireader_seekbar_style);
            }else {
	            progressDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_progress);
            }
            thumbDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_thumb_shadow);
            scaleBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.seekbar_scale_new);

        }
        // setThumb also updates currentThumb, and setmBackgroundDrawable replaces what onDraw
        // paints as the background.
        setProgressDrawable(progressDrawable);
        setThumb(thumbDrawable);
        setmBackgroundDrawable(secondaryDrawable);
        invalidate();
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A drag is reported as started once per gesture, when horizontal travel from downX
        // exceeds touchSlop. With a slop of 16 and a press at 100, a move to 110 is ignored and a
        // move to 120 reports it. UP and CANCEL always report false, even if no drag began.
        switch (event.getAction()) {
	        case MotionEvent.ACTION_MOVE:
	        	moveX = (int) event.getX();
	            if (!mIsDragging && Math.abs(moveX - downX) > touchSlop) {
	            	mIsDragging = true;
	            	if (mIsDragging && touchMoveListener != null) {
						touchMoveListener.onTouchMoveListener(true,1);
					}
	            }
	        	break;
	        case MotionEvent.ACTION_DOWN:
	        	 mIsDragging = false;
	        	 downX = (int) event.getX();
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	mIsDragging = false;
	        	if (touchMoveListener != null) {
					touchMoveListener.onTouchMoveListener(false,1);
				}
	        	break;
        }
    	// The state tracking above has already run for this event before the thumb check.
    	float thumbX = event.getX();
    	// 只允许按在thumb附近时响应
    	if (justDownThumb 
    			&& event.getAction() == MotionEvent.ACTION_DOWN
    			&& currentThumb != null
    			&& ((thumbX > getThumbOffset() + currentThumb.getBounds().right + touchSlop)
    					|| (thumbX < getThumbOffset() + currentThumb.getBounds().left - touchSlop))) {
    		// This applies only to a press when justDownThumb is set. The thumb bounds plus the
    		// thumb offset are widened by touchSlop on each side. With bounds 200 to 240, offset 0
    		// and a slop of 16, only presses from 184 to 256 reach the superclass.
    		return false;
    	}

	    return super.onTouchEvent(event);
    }
	
	/**
	 * 如果为true，说明只能点击到thumb的地方才生效
	 * @param flag
	 */
	public void setIsJustDownThumb(boolean flag){
		this.justDownThumb = flag;
	}
	
	/**
	 * 设置进度条背景
	 * @param background
	 */
	public void setmBackgroundDrawable(Drawable background){
		// The same drawable fills both fields; onDraw paints backgroundDrawable.
		this.secondaryDrawable = background;
		backgroundDrawable = background;
	}
	
	public void setOnTouchMoveListener(ITouchMoveListener touchMoveListener) {
		this.touchMoveListener = touchMoveListener;
	}
	
	/**
	 * A value of 1 or less hides the scale marks on the next draw.
	 */
	public void setScaleNum(int num){
		this.scaleNum = num;
		this.invalidate();
	}

	@Override
	public void setThumb(Drawable drawable) {
		currentThumb = drawable;
		super.setThumb(drawable);
	}

    public void setLastIndex(int index) {
        // An index of -1 empties the rectangle but leaves mShowPreProgress set, so the next onDraw
        // draws nothing and sets hasLastProgress to false.
        if (index == -1) {
            mLastProgressRectF.setEmpty();
            invalidate();
            return;
        }
        mShowPreProgress = true;
        if (lastIndex != index || !hasLastProgress) {
            lastIndex = index;
            // The index's share of getMax scales the content width, so the view must already be
            // laid out. With max 100, index 25, an 800 px content width, 20 px left padding and
            // radius 10, the oval spans 210 to 230 horizontally. Vertically, integer division
            // gives 10 to 30 for a 41 px height.
            float lastProgress =  ( (float) lastIndex / getMax()) * (getWidth() - getPaddingLeft() - getPaddingRight());
            mLastProgressRectF.set(getPaddingLeft() + lastProgress - progressRadius,
                    (getHeight() - 2 * progressRadius) / 2,
                    getPaddingLeft() + lastProgress + progressRadius,
                    (getHeight() + 2 * progressRadius) / 2);
            
            invalidate();
        }
    }
}
