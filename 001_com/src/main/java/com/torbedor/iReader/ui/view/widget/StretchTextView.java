/*
 * Shows a description text clipped to a set number of lines, with an arrow at the bottom-right
 * that expands or collapses it. On each draw, dispatchDraw reads the text layout to cache the full
 * height and the clipped height, and decides whether the arrow is visible. A click on the arrow,
 * or on the text once that is enabled, toggles the state. In a list the toggle is instant through
 * switchSpreadState; otherwise animateSpread animates between the cached heights. Either path
 * reports the new state to the IStretchListener, so the animated path depends on a draw having
 * filled those heights first.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightRelativeLayout;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.reject.VersionCode;

public class StretchTextView extends NightRelativeLayout {
    public NightTextView mDescText;
    public RelativeLayout.LayoutParams mDescParams;
    public PullArrowView mArrowImage;
    public RelativeLayout.LayoutParams arrowParams;
    public ValueAnimator animator;
    public IStretchListener stretchListener;
    public boolean spread;// 是否展开
    public int descLimitLine = 3;
    /**
     * Both heights are written only in dispatchDraw, and only while the arrow is shown and the
     * text is non-empty; until then they stay 0.
     */
    public int descLimitHeight, descRealHeight;// 折叠时截断行以上的高度，以及全部文字的高度
    /**
     * Set at animation start and cleared at its end, so dispatchDraw does not make the arrow
     * visible again while the animation has hidden it.
     */
    public boolean isAniming = false;//动画进行中，不处理箭头的显示
    public int unusedHeight;
    //三个场景
    public boolean isInList = true;//是否在列表中，列表中进行即时收起。不在列表中，动画收起
    public boolean useStretchStyle = true;//是否使用折叠样式
    public boolean alwaysShow = false;//一直显示箭头，注意，如果设置了该样式，将不再区分useStretchStyle
    public boolean contentEmpty;

    public StretchTextView(Context context) {
        this(context, null);
    }

    public StretchTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StretchTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @VersionCode(20200)
    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    private void initViews() {
        mDescText = new NightTextView(getContext());
        mDescText.setId(R.id.id_book_detail_desc_content);
        mDescParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDescText.setTextColor(0x59222222);
        mDescText.setLineSpacing(0, 1.2f);
        // Uses the default limit of 3 lines; setMaxLines changes this limit and the stored
        // descLimitLine together.
        mDescText.setMaxLines(descLimitLine);
        addView(mDescText, mDescParams);

        mArrowImage = new PullArrowView(getContext());
        mArrowImage.setId(R.id.id_book_detail_desc_flow_arrow);
        arrowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(ALIGN_PARENT_RIGHT);
        arrowParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mArrowImage, arrowParams);
        // Runs after the arrow is created so that updateArrowHeight can size the arrow to the new
        // line height.
        setTextSize(13);
        mArrowImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the arrow view reports that it draws an arrow.
                if (mArrowImage.isNeedDrawArrow()) {
                    if (isInList) {
                        switchSpreadState();
                    } else {
                        animateSpread();
                    }
                }
            }
        });
    }

    private void animateSpread() {
        // The animator is built once and reused. Its listeners read spread on every frame, so the
        // value of spread when start is called decides the direction.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    // When the text fits within the limit, the height is left alone and only the
                    // start and end listeners take effect.
                    if (isDescOverLimit()) {
                        int gap = getDescRealHeight() - getDescLimitHeight();
                        // Interpolates between the cached heights. With a limit height of 60 and a
                        // real height of 150, the gap is 90; at progress 0.5 the height is 105
                        // whether expanding (60+45) or collapsing (150-45).
                        int descHeight = (int) (spread ? getDescLimitHeight() + gap * progress : getDescRealHeight() - gap * progress);
                        mDescText.getLayoutParams().height = descHeight;
                        mDescText.requestLayout();
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Lifts the line cap so the full text is laid out while the explicit height
                    // does the clipping; the arrow is hidden for the duration.
                    mDescText.setMaxLines(Integer.MAX_VALUE);
                    mArrowImage.setVisibility(GONE);
                    setIsAniming(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setIsAniming(false);
                    if (stretchListener != null) {
                        stretchListener.onStateChange(spread);
                    }
                    //差值器动画结束，保持行数以及箭头的显示
                    mDescText.setMaxLines(spread ? Integer.MAX_VALUE : descLimitLine);
                    // Restores WRAP_CONTENT so that the maxLines value set just above governs the
                    // size, replacing the last animated pixel height.
                    mDescText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mDescText.requestLayout();
                    mArrowImage.setVisibility(spread ? GONE : VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        //动画进行中，不处理收起以及展开
        if (animator.isRunning()) {
            // Ignores taps while running, so spread cannot be flipped again mid-animation.
            return;
        }
        // Flipped before start so the update listener already sees the target state.
        spread = !spread;
        animator.start();
    }

    private void updateArrowHeight() {
        Paint.FontMetrics metrics = mDescText.getPaint().getFontMetrics();
        // Line height is 1.3 times the font's ascent-to-descent span; for example, ascent -12 and
        // descent 3 give 15 × 1.3 = 19.5, truncated to 19.
        int lineHeight = (int) ((metrics.descent - metrics.ascent) * 1.3f);
        if (mArrowImage != null) {
            mArrowImage.setHeight(lineHeight);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        //需要显示箭头时，只有未展开才显示按钮
        if (isShowArrow()) {
            if (!isAniming) {
                // The arrow is shown only while collapsed, because expanding is the only action it
                // offers.
                mArrowImage.setVisibility(spread ? GONE : VISIBLE);
            }

            if (!TextUtils.isEmpty(mDescText.getText())) {
                // getLineTop at the line count gives the bottom of the last line, which is the
                // full text height. getLineTop at descLimitLine gives the top of the first hidden
                // line, which is the height of the visible lines.
                descRealHeight = mDescText.getLayout().getLineTop(mDescText.getLineCount());
                if (isDescOverLimit()) {
                    descLimitHeight = mDescText.getLayout().getLineTop(descLimitLine);
                } else {
                    descLimitHeight = descRealHeight;
                }

            }
        } else {
            // Checks first so that an already hidden arrow is not set to GONE again on every draw.
            if (mArrowImage.getVisibility() != GONE) {
                mArrowImage.setVisibility(View.GONE);
            }
        }
        // Children are drawn after the arrow visibility is settled for this frame.
        super.dispatchDraw(canvas);
    }

    /**
     * 是否溢出折叠行数
     */
    public boolean isDescOverLimit() {
        return descLimitLine < mDescText.getLineCount();
    }

    public boolean isShowArrow() {
        // alwaysShow wins over useStretchStyle; otherwise the arrow needs both the stretch style
        // and text that exceeds the limit.
        return alwaysShow || (useStretchStyle && isDescOverLimit());
    }

    public int getDescLimitHeight() {
        return descLimitHeight;
    }

    public int getDescRealHeight() {
        return descRealHeight;
    }

    public void setIsInList(boolean isInList) {
        this.isInList = isInList;
    }

    @VersionCode(11100)
    public void setUseStretchStyle(boolean useStretchStyle) {
        this.useStretchStyle = useStretchStyle;
    }

    public void setStretchListener(IStretchListener stretchListener) {
        this.stretchListener = stretchListener;
    }

    public interface IStretchListener {
        void onStateChange(boolean spread);
    }

    public void setTextColor(int color) {
        if (mDescText != null) {
            mDescText.setTextColor(color);
        }
    }

    public void setNightTextColor(int color) {
        if (mDescText != null) {
            mDescText.setNightTextColor(color);
        }
    }

    public void setTextSize(int sp) {
        if (mDescText != null) {
            mDescText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            updateArrowHeight();
        }
    }

    public void setMaxLines(int maxLines) {
        if (mDescText != null) {
            mDescText.setMaxLines(maxLines);
        }
        // Updates the stored limit even when there is no text view, so later toggles collapse back
        // to this count.
        descLimitLine = maxLines;
    }

    private void switchSpreadState() {
        spread = !spread;
        // Instant toggle with no animation; the listener is told synchronously.
        mDescText.setMaxLines(spread ? Integer.MAX_VALUE : descLimitLine);
        if (stretchListener != null) {
            stretchListener.onStateChange(spread);
        }
    }

    public void setNeedDrawArrow(boolean needDrawArrow) {
        if (mArrowImage != null) {
            mArrowImage.setNeedDrawArrow(needDrawArrow);
        }
    }

    public final void setText(CharSequence text) {
        if (mDescText != null) {
            mDescText.setText(text);
        }
    }

    public void setContentEmpty(boolean empty) {
        this.contentEmpty = empty;
    }

    public void setDescLimitLine(int limitLine) {
        // Changes only the stored limit; the text's current maxLines is untouched until the next
        // toggle or setIsSpread.
        this.descLimitLine = limitLine;
    }

    public void setGradientColorPostionArr(int[] mGradientColorData, float[] mGradientColorPositionArr) {
        if (mArrowImage != null) {
            mArrowImage.setGradientColorPostionArr(mGradientColorData, mGradientColorPositionArr);
        }
    }

    public void setIsAniming(boolean isAniming) {
        this.isAniming = isAniming;
    }

    /**
     * 设置状态值
     */
    public void setIsSpread(boolean isStretch) {
        // Sets the state without notifying stretchListener, unlike the click paths.
        this.spread = isStretch;
        mDescText.setMaxLines(isStretch ? Integer.MAX_VALUE : descLimitLine);
    }

    public boolean descEnableClick = false;

    /**
     * Same toggle logic as the arrow's click handler, attached to the text only through
     * setDescEnableClick.
     */
    public OnClickListener descClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mArrowImage.isNeedDrawArrow()) {
                if (isInList) {
                    switchSpreadState();
                } else {
                    animateSpread();
                }
            }
        }
    };

    @VersionCode(10600)
    public void setDescEnableClick(boolean isEnableSlick) {
        this.descEnableClick = isEnableSlick;
        // Passing false clears the text's click listener so taps on the text no longer toggle.
        if (isEnableSlick) {
            mDescText.setOnClickListener(descClickListener);
        } else {
            mDescText.setOnClickListener(null);
        }
    }
}
