/*
 * Draws four rounded bars that rise and fall as a playback indicator. Each layout pass builds the
 * four PlayingLine entries and centers them in the view. Each entry has a start and an end height,
 * given as fractions of mMaxHeight; onDraw only paints their rectangles. One looping
 * ValueAnimator, created lazily by initAnimator, moves each bar's top between its two heights
 * while the bottoms stay fixed. setVisibility starts the animation when the view is shown during
 * playback, and ends it, restoring start heights, when hidden or detached.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

import java.util.ArrayList;
import java.util.List;

import app.playback2.AudioPlayEntryUtils;

public class PlayTrendsView extends View implements ITitlebarMenu {
    /**
     * Exactly four bars are expected; layoutLines and resetLineHeights rebuild the list whenever
     * it is null or holds another count, and it stays null until the first layout.
     */
    public List<PlayingLine> mExSpectrum;//谱线集合
    /**
     * Pixel base for every bar height and also the bottom-edge offset; since no scale exceeds 1, a
     * bar's top never rises above topBuffer.
     */
    public int mMaxHeight;//中间最大的柱形图高度
    public float mRound;//圆角弧度
    public Paint mPaint;
    public int mSpectrumPadding;//间隙距离
    public int mSpectrumWidth;//竖形柱宽度
    public ValueAnimator mAnimator;
    /**
     * Fractions of mMaxHeight used as start heights (getMinLength) and end heights (getMaxLength);
     * one value can serve both roles, e.g. SCALE_LAST is bar 0's start and bar 3's end.
     */
    public static final float SCALE_FIRST = 0.5714F;
    public static final float SCALE_UNIT = 1.0F;
    public static final float SCALE_TALL = 0.8776F;
    public static final float SCALE_MID = 0.4898F;
    public static final float SCALE_MID_LOW = 0.449F;
    public static final float SCALE_HIGH = 0.9184F;
    public static final float SCALE_FULL = 1.0F;
    public static final float SCALE_LAST = 0.5714F;
    /**
     * Both the end of the animated value range and the duration in milliseconds, so with the
     * linear interpolator each value step is one millisecond.
     */
    public static final int ANIM_LENGTH = 400;
    //动画时 边界调整
    public static final int ANIM_PADDING = 25;
    /**
     * Resolved once when the class loads, so APP must already supply resources when this class is
     * first used.
     */
    public static final int DEFAULT_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_width);
    public static final int DEFAULT_HEIGHT = APP.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_height);
    public Context context;
    public IEventListener eventListener;
    /**
     * Set only once onFirstVisible has actually been delivered to a listener.
     */
    public boolean firstVisibleNotified;
    public boolean applyTheme;

    /**
     * False before startAnim or endAnim has ever created the animator.
     */
    public boolean getIsAniming() {
        if (mAnimator != null) {
            return mAnimator.isRunning();
        }
        return false;
    }

    /**
     * 谱线
     */
    public class PlayingLine {
        //min -- 最小，max -- 最大
        public int min, max;
        /**
         * Only top changes while animating; min and max are pixel heights at fraction 0 and 1, and
         * max may be below min, in which case the bar shrinks as the fraction grows.
         */
        public RectF rectF;

        private PlayingLine() {
        }
    }


    public IEventListener getEventListener() {
        return eventListener;
    }

    public PlayTrendsView(Context context) {
        super(context);
        initView(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Deprecated
    public void setViewBig() {

    }

    @Deprecated
    public void setViewCustom(int width, int height, int length) {
    }

    /**
     * postInvalidate allows calls off the UI thread; a filter from setColorFilter still applies on
     * top of this color.
     */
    public void setAnimColor(int color) {
        mPaint.setColor(color);
        postInvalidate();
    }

    private void initView(final Context context) {
        this.context = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(APP.getResources().getColor(R.color.common_text_secondary));
        mMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        mSpectrumPadding = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        mSpectrumWidth = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width);
        mRound = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_radius);
        applyTheme = false;
        firstVisibleNotified = false;
        onInit(context);
    }

    private void onInit(Context context) {

    }

    @Deprecated
    public void setDefaultPadding() {
    }

    /**
     * A spec size is used only when it is EXACTLY; for AT_MOST and UNSPECIFIED the resource
     * defaults are taken regardless of the offered size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int weight = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? weight : DEFAULT_WIDTH;
        height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : DEFAULT_HEIGHT;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout resets each top to its start height, so a relayout mid-animation snaps the
        // bars until the next animator update.
        layoutLines();
    }

    /**
     * 重置 峰形高度
     */
    private void resetLineHeights() {
        // Without all four bars there is nothing to reset, so a full layout builds them instead.
        if ((mExSpectrum == null || mExSpectrum.size() != 4)) {
            layoutLines();
        } else {
            int count = mExSpectrum.size();
            for (int i = 0; i < count; i++) {
                PlayingLine a = mExSpectrum.get(i);
                a.rectF.top = a.rectF.bottom - getMinLength(i);
            }
        }
    }

    private void layoutLines() {
        // min and max are captured here from the current mMaxHeight and are not recalculated on
        // later layouts.
        if (mExSpectrum == null || mExSpectrum.size() != 4) {
            mExSpectrum = new ArrayList<PlayingLine>();
            for (int i = 0; i < 4; i++) {
                PlayingLine a = new PlayingLine();
                a.rectF = new RectF();
                a.min = getMinLength(i);
                a.max = getMaxLength(i);
                mExSpectrum.add(a);
            }
        }
        int width = getTotalWidth();
        // Centers the group horizontally: width 60, bar width 6 and padding 4 give total 36 and
        // offset 12, so bars start at 12, 22, 32 and 42; a narrower view gets offset 0.
        width = getMeasuredWidth() > width ? (getMeasuredWidth() - width) / 2 : 0;
        int maxheight = getMaxHeight();
        // Centers a band of mMaxHeight vertically; with the bottom at mMaxHeight + topBuffer, a
        // full-height bar exactly fills it.
        int topBuffer = getMeasuredHeight() > maxheight ? (getMeasuredHeight() - maxheight) / 2 : 0;
        int count = mExSpectrum.size();
        for (int i = 0; i < count; i++) {
            PlayingLine a = mExSpectrum.get(i);
            if (a.rectF == null) {
                a.rectF = new RectF();
            }
            a.rectF.left = width + i * mSpectrumWidth + i * mSpectrumPadding;
            a.rectF.right = a.rectF.left + mSpectrumWidth;
            a.rectF.bottom = this.mMaxHeight + topBuffer;
            a.rectF.top = a.rectF.bottom - getMinLength(i);//动画起始高度
        }

    }

    /**
     * 创建动画
     */
    private void initAnimator() {
        // Created once and reused; endAnim also calls this, so it can create an animator that
        // never runs.
        if (mAnimator != null) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(0, ANIM_LENGTH);
        mAnimator.setDuration(ANIM_LENGTH);
        // REVERSE with INFINITE repeats runs 0 to 400 and back endlessly, so bars move back and
        // forth without jumping.
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        //添加插值器
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (mExSpectrum == null) {
                    return;
                }
                int position = (Integer) valueAnimator.getAnimatedValue();
                //最大柱高，最小柱高
                if (position >= 25 && position <= 375) {
                    float fraction = ((float) position - ANIM_PADDING + 0F)
                            / (ANIM_LENGTH - 2 * ANIM_PADDING);
                    int count = mExSpectrum.size();
                    for (int i = 0; i < count; i++) {
                        PlayingLine a = mExSpectrum.get(i);
                        float y = a.min + fraction * (a.max - a.min);
                        a.rectF.top = a.rectF.bottom - y;
                    }
                    invalidate();
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawPlayingLines(canvas);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void drawPlayingLines(Canvas canvas) {
        // Draws nothing before the first layout creates the bars.
        int count = mExSpectrum == null ? 0 : mExSpectrum.size();
        for (int i = 0; i < count; i++) {
            canvas.drawRoundRect(mExSpectrum.get(i).rectF, mRound, mRound, mPaint);
        }
    }

    private int getTotalWidth() {
        return 4 * mSpectrumWidth + mSpectrumPadding * 3;
    }

    private int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * End heights, truncated to whole pixels; with mMaxHeight 100 they are 100, 44, 91 and 57.
     */
    private int getMaxLength(int position) {
        switch (position) {
            case 0:
                return (int) (mMaxHeight * SCALE_FULL);
            case 1:
                return (int) (mMaxHeight * SCALE_MID_LOW);
            case 2:
                return (int) (mMaxHeight * SCALE_HIGH);
            case 3:
                return (int) (mMaxHeight * SCALE_LAST);
            default:
                return (int) (mMaxHeight * SCALE_FULL);
        }

    }

    /**
     * Start heights, also the idle pose; with mMaxHeight 100 they are 57, 87, 48 and 100.
     */
    private int getMinLength(int position) {
        switch (position) {
            case 0:
                return (int) (mMaxHeight * SCALE_LAST);
            case 1:
                return (int) (mMaxHeight * SCALE_TALL);
            case 2:
                return (int) (mMaxHeight * SCALE_MID);
            case 3:
                return (int) (mMaxHeight * SCALE_UNIT);
            default:
                return (int) (mMaxHeight * SCALE_LAST);
        }

    }

    /**
     * The SRC_ATOP filter stays on mPaint over any color later set by setAnimColor or
     * updateThemeColor.
     */
    @Override
    public void setColorFilter(@ColorInt int color) {
        ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mPaint.setColorFilter(colorFilter);
        postInvalidate();
    }

    public void setApplyTheme(boolean value) {
        applyTheme = value;
    }

    /**
     * Issues no invalidate, so the new color shows on the next draw.
     */
    public void updateThemeColor() {
        if (applyTheme) {
            mPaint.setColor(getResources().getColor(R.color.audio_play_entry));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        endAnim();
    }

    /**
     * Heights are reset only after an actual cancel; a stopped animator returns early.
     */
    public void endAnim() {
        initAnimator();
        if (!mAnimator.isRunning()) {
            return;
        }
        mAnimator.cancel();
        resetLineHeights();
        invalidate();
    }

    public void startAnim() {
        initAnimator();
        if (mAnimator.isRunning()) {
            return;
        }
        mAnimator.start();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing starts the animation only while AudioPlayEntryUtils reports playback, so a
        // visible view with paused audio keeps its start heights.
        if (visibility != View.VISIBLE && mAnimator != null && mAnimator.isRunning()) {
            endAnim();
            return;
        }
        if (visibility == View.VISIBLE && AudioPlayEntryUtils.isPlaying()) {
            startAnim();
        }
    }


    public void setVisible() {
        setVisibility(View.VISIBLE);
        // Retried on each call until a listener is present; once delivered it never repeats.
        if (!firstVisibleNotified) {
            if (eventListener != null) {
                firstVisibleNotified = true;
                eventListener.onFirstVisible();
            }
        }
    }

    public void setEventListener(IEventListener value) {
        this.eventListener = value;
    }

    public interface IEventListener {
        void onFirstVisible();

        void onClick();
    }
}
